/*
 * Turns pen input from a USB pen and from three Bluetooth pen controllers into one stream of
 * PenEvent objects for subclasses of this abstract activity. Each source builds PenEventStruct
 * records that carry raw and mapped coordinates and offers them to the concurrent loopQueue. The
 * sources are the USB reader thread through parse_packet, the Equil handlers, the DraveVel dot
 * listener and the SydaLin stream listener. After offering, each posts message 1445 to
 * writeHandler if none is pending, and writeHandler drains one event per message, folding
 * consecutive MOVE records into one batched event before calling onPenEvent(PenEvent). The static
 * point, managedPoint and packetBuffer are shared by all sources and instances, while a Timer and
 * penActionHandler track an Equil pen's idle deadline to raise onPenSleep. SydaLin strokes can be
 * held back while an action-item lookup runs, until findActionItemDone releases or discards them.
 */
package tormelor.android.omniutilengine.usb;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.pengenerations.lib.data.document.DocumentInfo;
import com.pengenerations.lib.util.pageaddress.PageAddress;
import com.pengenerations.sdk.pen.OnPenStreamListener;
import com.pengenerations.sdk.useraction.OnUserActionListener;
import com.nortenix.bt.lib.PenDataClass;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import kr.dravevel.sdk.ink.structure.DotType;
import kr.dravevel.sdk.pen.penmsg.IPenMsgListener;
import kr.dravevel.sdk.pen.penmsg.PenMsg;

import tormelor.android.omniutilengine.hw_pen.EquilPenCtrl;
import tormelor.android.omniutilengine.hw_pen.DraveVelPenCtrl;
import tormelor.android.omniutilengine.hw_pen.SydaLinPenCtrl;
import tormelor.android.omniutilengine.pg.doc.SydaLinDocMngr;
import tormelor.android.omniutilengine.pg.doc.UserAction;
import tormelor.android.omniutilengine.utils.ConstantSet;
import tormelor.android.omniutilengine.utils.LoadingController;

public abstract class UsbPenActivity extends Activity implements Runnable {
    /**
     * Private broadcast action used both as the PendingIntent for requestPermission and as a
     * filter action in onCreate, so the permission answer comes back to mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "forui.android.OmniNote.USB_PERMISSION";
    /**
     * Message codes sent to penActionHandler; its switch handles the values 2, 3 and 4.
     */
    private static final byte EQUIL_PEN_CONNECT = 0;
    private static final byte EQUIL_PEN_DISCONNECT = 1;
    private static final byte EQUIL_PEN_SLEEP = 2;
    private static final byte EQUIL_PEN_SLEEP_ACTION_CLOSE = 3;
    private static final byte EQUIL_PEN_SLEEP_PEN_CLOSE = 4;
    /**
     * Twelve-byte sliding window for parse_packet; being static, it is shared by every instance of
     * any subclass and keeps leftover bytes between reads.
     */
    public static byte[] packetBuffer = new byte[12];
    /**
     * Shared raw position written by parse_packet, generateEventForDraveVel and the SydaLin path;
     * the SydaLin path also uses it to tell whether a coordinate arrived since pen down.
     */
    private static PointF point = new PointF();
    /**
     * Mapped position of the latest point; it is reassigned to whatever a mapping call returns, so
     * it need not stay this initial object.
     */
    private static PointF managedPoint = new PointF();
    /**
     * Latest alive value from a what 48 report, or penSleepDelay after a re-arm; 0 or less makes
     * onTimerForPenAlive request sleep when its version check passes.
     */
    int curPenAliveSec;
    protected File calDataFile = null;
    private UsbManager mUsbManager;
    private UsbEndpoint mEndpointIntr;
    private UsbDeviceConnection mConnection;
    private Context mContext;
    /**
     * Registered without a handler, so it runs on the main thread; a detach of any non-null device
     * closes and clears the current connection before onUsbPenDetached.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if(device != null) {
                    // An unplugged pen leaves no connection, so isPenConnected is false for USB.
                    if(mConnection != null) {
                        mConnection.close();
                        mConnection = null;
                    }
                    onUsbPenDetached();
                }
            }
            if(ACTION_USB_PERMISSION.equals(action)) {
                final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A refused permission leaves the device closed.
                if(device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    // Opening and claiming the device runs behind the progress dialog on the new
                    // thread that needIndicator starts, not on the receiver's thread.
                    Runnable r = new Runnable() {
                        public void run() {
                            setDevice(device);
                            progressDialog.dismiss();
                        }
                    };
                    needIndicator(r, ConstantSet.getResourceString(mContext, "str_connecting"));
                }
            }
        }
    };
    /**
     * Hand-off between the producers (USB reader thread, pen callbacks) and writeHandler; a
     * ConcurrentLinkedQueue lets offers and polls from different threads proceed without a lock.
     */
    private Queue<PenEventStruct> loopQueue = new ConcurrentLinkedQueue<PenEventStruct>();
    /**
     * Drains loopQueue on the looper of the thread that built the activity; message 1445 is the
     * drain request, and each message delivers at most one PenEvent.
     */
    private Handler writeHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            PenEventStruct pe = loopQueue.peek();
            if(pe != null) {
                PenEvent event;
                // DOWN and UP are delivered alone, and another drain is posted at once so the
                // records behind them do not wait for a new producer.
                if(pe.action != MotionEvent.ACTION_MOVE) {
                    PenEventStruct pes = loopQueue.poll();
                    event = pes.build();
                    writeHandler.sendEmptyMessageDelayed(1445, 0);
                }
                else {
                    // A MOVE starts a batch that folds in every MOVE right behind it. Example:
                    // queue MOVE a, MOVE b, MOVE c, UP d gives one event from a with history b and
                    // c, then posts a drain for d. If only MOVEs remain, no drain is posted and
                    // the next producer posts one.
                    event = loopQueue.poll().build();
                    int i = 0;
                    // Bounding the loop by the size taken here leaves records offered during the
                    // loop for a later message.
                    int max = loopQueue.size();
                    while(i < max) {
                        if(loopQueue.peek() == null) {
                            loopQueue.poll();
                        }
                        else if(loopQueue.peek().action == MotionEvent.ACTION_MOVE) {
                            loopQueue.poll().add(event);
                        }
                        else {
                            writeHandler.sendEmptyMessageDelayed(1445, 0);
                            break;
                        }
                        i++;
                    }
                }
                onPenEvent(event);
            }
            else {
                int i = 0;
                int max = loopQueue.size();
                while(i < max && loopQueue.peek() == null) {
                    loopQueue.poll();
                    i++;
                }
            }
            return true;
        }
    });
    /**
     * Tip state of the previous USB frame; together with the current tip bit it picks DOWN, MOVE
     * or UP in parse_packet.
     */
    boolean prevPenTip = false;
    private PointF prevPoint = new PointF();
    /**
     * Time of the last built DOWN, stamped on every later event until the next DOWN; build runs
     * only on writeHandler, so all sources share this one value.
     */
    private long downTime = 0;
    /**
     * Gate for starting the alive timer in onPenEnvEvent; set by onResume and by each Equil pen
     * event, cleared by stopPenAliveTimer.
     */
    private boolean isCheckSleepView = false;
    /**
     * Idle span granted on each re-arm, in the units returned by EquilPenCtrl.GetCurrentSec.
     */
    private final int penSleepDelay = 600;
    /**
     * Handed to the Equil controller in onResume; forwards each message to the four-argument
     * onPenEvent.
     */
    protected Handler penEventHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            onPenEvent(msg.what, msg.arg1, msg.arg2, msg.obj);
        }
    };
    /**
     * Non-null only while the one-second alive check is scheduled; onPenEnvEvent starts a new one
     * only when this is null.
     */
    Timer penAliveTimer = null;
    /**
     * savePenSleepRemainingTime is the absolute deadline, and savePenAliveSec is the alive value
     * it was computed from.
     */
    int savePenSleepRemainingTime, savePenAliveSec;
    /**
     * Sleep requests since the last tick that found the pen alive; onPenSleep fires on the
     * eleventh.
     */
    private int penCheckAliveCnt;
    private LoadingController loadingController;

    public File getCalDataFile() {
        return calDataFile;
    }

    /**
     * True while a USB connection is open or any of the three controllers reports a link; the
     * controller flags are static, so every activity sees the same answer.
     */
    public boolean isPenConnected() {
        return (mConnection != null) || EquilPenCtrl.isEquilConnected || DraveVelPenCtrl.isConnected
                || SydaLinPenCtrl.isConnected;
    }

    public LoadingController getLoadingController() {
        return loadingController;
    }

    /**
     * Sets up USB handling, picks a connection path from the launch intent, then hooks up
     * whichever Bluetooth pen is already linked.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // Created before any device is opened, since parse_packet maps points through it.
        pointManager = new PointManager(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Registered before any permission request below so the answer reaches mUsbReceiver;
        // onDestroy unregisters it.
        registerReceiver(mUsbReceiver, filter);
        progressDialog = new ProgressDialog(this);
        loadingController = new LoadingController(progressDialog);
        Intent intent = getIntent();
        String action = intent.getAction();
        String extraKey = intent.getStringExtra("PAGEDEFINE");

        // The label lets the first matching device leave both the loop and the block, so only that
        // device gets a permission request.
        search_outer:
        {
            if(Intent.ACTION_MAIN.equals(action)) {
                HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
                Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

                while(deviceIterator.hasNext()) {
                    UsbDevice device = deviceIterator.next();
                    int vendor = device.getVendorId();
                    int product = device.getProductId();
                    // The scan branches accept only this vendor and product id pair; the ATTACHED
                    // branch takes the device from the intent without checking ids.
                    if(vendor == 0x1b28 && product == 0x461a) {
                        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(
                                ACTION_USB_PERMISSION), 0);
                        mUsbManager.requestPermission(device, mPermissionIntent);
                        break search_outer;
                    }
                }
            }
            else if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // No permission request is made in this branch; the device from the attach intent
                // is opened directly.
                Runnable r = new Runnable() {
                    public void run() {
                        final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        setDevice(device);
                        progressDialog.dismiss();
                    }
                };
                needIndicator(r, ConstantSet.getResourceString(mContext, "str_connecting"));
            }

            else if(extraKey != null && extraKey.equals("RunPageActivity")) {
                HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
                Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

                while(deviceIterator.hasNext()) {
                    UsbDevice device = deviceIterator.next();
                    int vendor = device.getVendorId();
                    int product = device.getProductId();
                    if(vendor == 0x1b28 && product == 0x461a) {
                        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(
                                ACTION_USB_PERMISSION), 0);
                        mUsbManager.requestPermission(device, mPermissionIntent);
                        break search_outer;
                    }
                }
            }

        }
        // The flags are checked in this order, so when several are set only the first linked
        // controller is started.
        if (EquilPenCtrl.isEquilConnected) {
            onBTPenConnected(BT_PEN_TYPE.EQUIL);
        } else if (DraveVelPenCtrl.isConnected) {
            startDraveVelPen();
        } else if (SydaLinPenCtrl.isConnected) {
            startSydaLinPen();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mUsbReceiver);
        if(mConnection != null) {
            mConnection.close();
        }
        super.onDestroy();
    }

    private ProgressDialog progressDialog;

    /**
     * Shows the dialog on the calling thread, then runs the work on a new thread; each runnable
     * passed here dismisses the dialog itself when done.
     */
    private void needIndicator(Runnable threadRunnable, String msg) {
        progressDialog.setMessage(msg);
        progressDialog.show();
        new Thread(threadRunnable).start();
    }

    /**
     * Only an ATTACHED intent opens a device; any other action just shows the dialog and dismisses
     * it again.
     */
    private void searchUsbDevice(Intent intent) {
        final Intent _intent = intent;
        final String _action = _intent.getAction();

        Runnable r = new Runnable() {
            public void run() {
                final UsbDevice device = _intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(_action)) setDevice(device);
                progressDialog.dismiss();
            }
        };
        needIndicator(r, ConstantSet.getResourceString(mContext, "str_connecting"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        searchUsbDevice(intent);
    }

    /**
     * Always uses interface 0 and its endpoint 0 as the input endpoint. On success it replaces
     * mConnection, drops stale queued records and starts the reader thread; a null device does
     * nothing, and a failed open or claim leaves mConnection null. Every shown caller runs this on
     * a needIndicator thread, so onUsbPenAttached is called on that thread.
     */
    private void setDevice(UsbDevice device) {
        if(device != null) {
            UsbEndpoint mEndpoint = null;
            UsbInterface intf = device.getInterface(0);
            mEndpoint = intf.getEndpoint(0);
            mEndpointIntr = mEndpoint;
            UsbDeviceConnection mConn = mUsbManager.openDevice(device);
            // With force set to true, claimInterface disconnects a kernel driver bound to the
            // interface if needed.
            if(mConn != null && mConn.claimInterface(intf, true)) {
                mConnection = mConn;
                loopQueue.clear();
                Thread thread = new Thread(this);
                thread.start();
                onUsbPenAttached();
            }
            else {
                mConnection = null;
            }
        }
    }

    /**
     * Reader thread: queues one 12-byte request at a time on the stored endpoint and waits for it;
     * any other result from requestWait ends the loop.
     */
    public void run() {
        int bufferDataLength = 12;
        ByteBuffer buffer = ByteBuffer.allocate(bufferDataLength);
        UsbRequest request = new UsbRequest();
        request.initialize(mConnection, mEndpointIntr);

        while(true) {
            request.queue(buffer, bufferDataLength);
            if(mConnection.requestWait() == request) {
                // A fresh array per read; parse_packet copies its bytes into the static window.
                byte[] byteBuffer = new byte[bufferDataLength];
                // Android 8 and later leave the position after the received bytes.
                buffer.rewind();
                buffer.get(byteBuffer, 0, bufferDataLength);
                try {
                    parse_packet(byteBuffer, byteBuffer.length);
                }
                catch(InterruptedException e) {}
                // Clearing resets position and limit before the same buffer is queued again.
                buffer.clear();
            }
            else {
                break;
            }
        }
        request.close();
        // Pending drains are dropped once reading stops; records still in loopQueue stay until
        // another producer posts a drain or setDevice clears the queue.
        writeHandler.removeMessages(1445);
    }

    /**
     * Joins two bytes into an unsigned 16-bit value, with the masks undoing sign extension.
     * Example: hi 0x01 and low 0x2C give 300; hi (byte)0x80 and low 0 give 32768, not a negative
     * number.
     */
    public int makeInt(int hi, int low) {
        return ((hi & 0xff) << 8) | (low & 0xff);
    }

    /**
     * Feeds bytes through a 12-byte sliding window. Each new byte enters at slot 11 and the oldest
     * drops from slot 0. A frame is taken whenever slot 0 is nonzero. Starting from a cleared
     * window, a 12-byte packet whose first byte is nonzero is parsed on its last byte. A packet
     * whose first byte is zero shifts on into the next packet. Callers must pass bytes no greater
     * than 12, since the clearing loop below writes packetBuffer up to index bytes-1. run always
     * passes 12.
     */
    public void parse_packet(byte[] buffer, int bytes) throws InterruptedException
	{
		for (int i=0;i<bytes;i++)
		{
			packetBuffer[0] = packetBuffer[1];
			packetBuffer[1] = packetBuffer[2];
			packetBuffer[2] = packetBuffer[3];
			packetBuffer[3] = packetBuffer[4];
			packetBuffer[4] = packetBuffer[5];
			packetBuffer[5] = packetBuffer[6];
			packetBuffer[6] = packetBuffer[7];
			packetBuffer[7] = packetBuffer[8];
			packetBuffer[8] = packetBuffer[9];
			packetBuffer[9] = packetBuffer[10];
			packetBuffer[10] = packetBuffer[11];
        	packetBuffer[11] = buffer[i];

        	if (packetBuffer[0] != 0)
        	{
        		// Coordinates are little-endian pairs: x from bytes 1 and 2, y from bytes 3 and 4,
        		// with the high byte second in each pair.
        		point.x = (float) makeInt(packetBuffer[2], packetBuffer[1]);
        		point.y = (float) makeInt(packetBuffer[4], packetBuffer[3]);

        		// Mapped coordinates come from pointManager only once PointManager reports an
        		// initial point; before that, the raw point is used as is.
        		if(PointManager.isInitPoint())
        			managedPoint = pointManager.getPoint(point);
        		else
        			managedPoint.set(point);

                // Bit 0 of byte 5 is the tip state. Previous and current tip pick the record: down
                // then down queues MOVE, down then up queues UP, up then down queues DOWN, and up
                // then up queues nothing.
                final boolean currentTipDown = (packetBuffer[5] & 0x01) == 0x01;
                final long eventTime = SystemClock.uptimeMillis();
                if(prevPenTip == true) {
                    if(currentTipDown == true) {
                        PenEventStruct penEventStruct = new PenEventStruct(point.x, point.y, managedPoint.x,
                                managedPoint.y, eventTime, MotionEvent.ACTION_MOVE);
        				loopQueue.offer(penEventStruct);
                    }
                    else {
                        PenEventStruct penEventStruct = new PenEventStruct(point.x, point.y, managedPoint.x,
                                managedPoint.y, eventTime, MotionEvent.ACTION_UP);
                        loopQueue.offer(penEventStruct);
                    }
                }
                // pendown 상태가 아닌 상태에서는 move는 인식하지 않는다.
                else if(currentTipDown == true) {
                    PenEventStruct penEventStruct = new PenEventStruct(point.x, point.y, managedPoint.x,
                            managedPoint.y, eventTime, MotionEvent.ACTION_DOWN);
					loopQueue.offer(penEventStruct);
				}
                // A drain is posted even when no record was queued, and a pending drain is not
                // duplicated.
                if(writeHandler.hasMessages(1445) == false) {
                    writeHandler.sendEmptyMessage(1445);
                }
                prevPenTip = currentTipDown;
                prevPoint.set(point);

                // Cancel Buffer (reuses the outer index, which ends the loop)
                for(i = 0; i < bytes; i++)
                    packetBuffer[i] = 0;
            }
        }
    }

    /**
     * Each time the activity comes forward, the three Equil callbacks are pointed at this
     * activity's handlers and the alive timer is allowed to start.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(EquilPenCtrl.penController != null) {
            isCheckSleepView = true;
            EquilPenCtrl.penController.SetRetObj(penEventHandler);
            EquilPenCtrl.penController.SetRetObjForEnv(penEnvHandler);
            EquilPenCtrl.penController.SetRetObjForMsg(messageHandler);
        }
    }

    // Pen Sleep 시간을 10분 연장
    protected void onPenEvent(int what, final int rawX, final int rawY, Object obj) {
        // Every message from the Equil controller, whatever its what, first posts a re-arm of the
        // sleep deadline; only what 1, 2 and 3 become DOWN, MOVE and UP records, mapped through
        // EquilPenCtrl.getMappedPosition.
        penActionHandler.sendEmptyMessage(EQUIL_PEN_SLEEP_PEN_CLOSE);

        if(what == 1 || what == 2 || what == 3) {
            PointF pos = EquilPenCtrl.getMappedPosition(rawX, rawY);
            final long eventTime = SystemClock.uptimeMillis();

            switch(what) {
                case 1:
                    // Marker Color에 따라서 화면 변경
                    if(EquilPenCtrl.penController.getModelCode() == 4) {
                        // For model code 4, the marker status picks a colored pen (type 1) or one
                        // of two erasers (type 3, width 6.7 or 20.85 times markerPenWidth); an
                        // unlisted status leaves the pen type unchanged.
                        PenDataClass pData = (PenDataClass) obj;
                        switch(pData.MakerPenStatus) {
                            case 0x51: // - red
                                onPenType(1, Color.RED, EquilPenCtrl.markerPenWidth);
                                break;

                            case 0x52: // - green
                                onPenType(1, Color.GREEN, EquilPenCtrl.markerPenWidth);
                                break;

                            case 0x53: // - yellow
                                onPenType(1, Color.YELLOW, EquilPenCtrl.markerPenWidth);
                                break;

                            case 0x54: // - blue
                                onPenType(1, Color.BLUE, EquilPenCtrl.markerPenWidth);
                                break;

                            case 0x56: // - violet
                                onPenType(1, Color.rgb(255, 0, 255), EquilPenCtrl.markerPenWidth);
                                break;

                            case 0x58: // - black
                                onPenType(1, Color.BLACK, EquilPenCtrl.markerPenWidth);
                                break;

                            case 0x59: //pen_eraser01
                                onPenType(3, 0, EquilPenCtrl.markerPenWidth * 6.7f);
                                break;

                            case 0x5C://pen_eraser03
                                onPenType(3, 0, EquilPenCtrl.markerPenWidth * 20.85f);
                                break;
                        }
                    }

                    // The down time is also kept on EquilPenCtrl, separate from the downTime that
                    // build uses.
                    EquilPenCtrl.penDownTime = eventTime;
                    PenEventStruct penEventStructDown = new PenEventStruct(rawX, rawY, pos.x, pos.y,
                            eventTime, MotionEvent.ACTION_DOWN);
                    loopQueue.offer(penEventStructDown);
                    break;

                case 2:
                    PenEventStruct penEventStructMove = new PenEventStruct(rawX, rawY, pos.x, pos.y,
                            eventTime, MotionEvent.ACTION_MOVE);
                    loopQueue.offer(penEventStructMove);
                    break;

                case 3:
                    PenEventStruct penEventStruct = new PenEventStruct(rawX, rawY, pos.x, pos.y, eventTime,
                            MotionEvent.ACTION_UP);
                    loopQueue.offer(penEventStruct);
                    break;

            }
            if(writeHandler.hasMessages(1445) == false) {
                writeHandler.sendEmptyMessage(1445);
            }

        }
    }

    protected Handler penEnvHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            onPenEnvEvent(msg.what, msg.arg1, msg.arg2, msg.obj);
        };
    };

    /**
     * Handles only what 48 with a non-null PenDataClass. A positive Pen_Alive posts a close of the
     * sleep action. If the timer is allowed and not running, a repeating check starts, the
     * deadline becomes now plus penSleepDelay, and curPenAliveSec is overwritten with
     * penSleepDelay.
     */
    protected void onPenEnvEvent(int what, int rawX, int rawY, Object obj) {
        if(obj != null) {
            switch(what) {
                case 48:
                    PenDataClass penData = (PenDataClass) obj;
                    curPenAliveSec = penData.Pen_Alive;

                    if(curPenAliveSec > 0) {
                        // The close is only posted here, and both handlers share one looper, so
                        // the timer check below still sees the old isCheckSleepView; handling the
                        // close later stops any timer started below.
                        penActionHandler.sendEmptyMessage(EQUIL_PEN_SLEEP_ACTION_CLOSE);
                    }

                    if(isCheckSleepView && penAliveTimer == null) {
                        penAliveTimer = new Timer();
                        TimerTask penAliveTask = new TimerTask() {
                            @Override
                            public void run() {
                                onTimerForPenAlive();
                            }
                        };
                        // The first tick comes after one second and the rest every second, all on
                        // the Timer's own thread.
                        penAliveTimer.schedule(penAliveTask, 1000, 1000);
                        savePenSleepRemainingTime = (int) EquilPenCtrl.GetCurrentSec() + penSleepDelay;
                        savePenAliveSec = penSleepDelay;
                        curPenAliveSec = penSleepDelay;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Keeps sleep-state changes on the activity's looper, since alive ticks arrive from the Timer
     * thread.
     */
    protected Handler penActionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case EQUIL_PEN_SLEEP_ACTION_CLOSE:
                    onClosePenSleepAction();
                    stopPenAliveTimer();
                    break;

                case EQUIL_PEN_SLEEP:
                    // Needs more than 10 sleep requests in a row with no alive tick between them;
                    // with one-second ticks, onPenSleep fires about eleven seconds past the
                    // deadline.
                    penCheckAliveCnt++;
                    if(penCheckAliveCnt > 10) {
                        onPenSleep();
                        stopPenAliveTimer();
                    }
                    break;

                // pen close
                case EQUIL_PEN_SLEEP_PEN_CLOSE:
                    // Re-arms only when curPenAliveSec differs from penSleepDelay. Example: after
                    // a Pen_Alive of 300, the deadline becomes now plus 600 and curPenAliveSec
                    // becomes 600; later pen events change nothing until the value changes again.
                    isCheckSleepView = true;
                    if(curPenAliveSec != penSleepDelay) {
                        savePenSleepRemainingTime = (int) EquilPenCtrl.GetCurrentSec() + penSleepDelay;
                        savePenAliveSec = penSleepDelay;
                        curPenAliveSec = penSleepDelay;
                    }
                    break;
            }
        };
    };

    /**
     * Handed to the Equil controller in onResume; forwards each message to onMessageEvent.
     */
    protected Handler messageHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            onMessageEvent(msg.what, msg.arg1, msg.arg2, msg.obj);
        }
    };

    /**
     * Runs on the Timer thread each second and changes sleep state only by posting to
     * penActionHandler. The pen's own alive value counts only for model 2 with MCU1, MCU2 and
     * hardware version all at least 2, or model 3 with all at least 1; otherwise only the stored
     * deadline decides.
     */
    protected void onTimerForPenAlive() {
        int curTime = (int) EquilPenCtrl.GetCurrentSec();
        boolean check = false;
        if(EquilPenCtrl.penController.getModelCode() == 2) {
            if(EquilPenCtrl.penController.getMCU1() >= 2 && EquilPenCtrl.penController.getMCU2() >= 2
                    && EquilPenCtrl.penController.getHWVersion() >= 2)
                check = true;
        }
        else if(EquilPenCtrl.penController.getModelCode() == 3) {
            if(EquilPenCtrl.penController.getMCU1() >= 1 && EquilPenCtrl.penController.getMCU2() >= 1
                    && EquilPenCtrl.penController.getHWVersion() >= 1)
                check = true;
        }

        if(check) {
            if(curPenAliveSec <= 0) {
                penActionHandler.sendEmptyMessage(EQUIL_PEN_SLEEP);
                return;
            }

            penCheckAliveCnt = 0;

            // A changed alive value moves the deadline. Example: at time 1000 with curPenAliveSec
            // 300 and savePenAliveSec 600, the deadline becomes 1300 and savePenAliveSec becomes
            // 300.
            if(curPenAliveSec != 0 && savePenAliveSec != curPenAliveSec) {
                savePenAliveSec = curPenAliveSec;
                savePenSleepRemainingTime = curPenAliveSec + curTime;
            }
        }

        // Past the deadline, each tick adds one sleep request; before it, the counter restarts at
        // 0.
        if(savePenSleepRemainingTime < curTime) {
            penActionHandler.sendEmptyMessage(EQUIL_PEN_SLEEP);
        }
        else
            penCheckAliveCnt = 0;
    }

    /**
     * Also clears isCheckSleepView, so a new timer needs onResume or another pen event first; with
     * no timer running, only the flag changes.
     */
    protected void stopPenAliveTimer() {
        isCheckSleepView = false;

        if(penAliveTimer != null) {
            penAliveTimer.cancel();
            penAliveTimer.purge();
            penAliveTimer = null;
        }
    }

    /**
     * Dismissing the sleep dialog is handled like an alive report: the sleep action closes and the
     * timer stops.
     */
    public void canceledPenSleepDialog() {
        penActionHandler.sendEmptyMessage(EQUIL_PEN_SLEEP_ACTION_CLOSE);
    }

    /**
     * Codes 15 and 12 set the shared Equil flag before the connect or disconnect callback, so
     * isPenConnected already reflects the change inside it; 49 requests page navigation 1, and
     * 102, 103, 105 and 106 close the sleep action.
     */
    protected void onMessageEvent(int what, int rawX, int rawY, Object obj) {
        switch(what) {
            case 15:
                EquilPenCtrl.isEquilConnected = true;
                onBTPenConnected(BT_PEN_TYPE.EQUIL);
                break;

            case 12:
                EquilPenCtrl.isEquilConnected = false;
                onBTPenDisconnected(BT_PEN_TYPE.EQUIL);
                break;

            case 49:
                onPageNaviAction(1);
                break;

            case 102:
            case 103:
            case 105:
            case 106:
                penActionHandler.sendEmptyMessage(EQUIL_PEN_SLEEP_ACTION_CLOSE);
                break;
        }
    }

    /**
     * After this, sleep tracking resumes only when isCheckSleepView is set again and another what
     * 48 report arrives.
     */
    protected void onStop() {
        super.onStop();

        stopPenAliveTimer();
    }

    /**
     * Called from the Equil handler path with type 1 for a colored marker or 3 for an eraser, with
     * the width already scaled.
     */
    protected abstract void onPenType(int type, int color, float width);

    /**
     * Receives each drained event on writeHandler's thread: DOWN and UP alone, MOVE possibly
     * carrying batched history added through add.
     */
    protected abstract void onPenEvent(PenEvent event);

    protected abstract void onPenSleep();

    protected abstract void onClosePenSleepAction();

    protected abstract void onPageNaviAction(int naviNum);

    protected abstract void onPageChange(int curPage);

    protected abstract void onBTPenConnected(BT_PEN_TYPE penType);

    protected abstract void onBTPenDisconnected(BT_PEN_TYPE penType);

    /**
     * Called from setDevice on its worker thread, after the reader thread has started.
     */
    protected abstract void onUsbPenAttached();

    /**
     * Called on the receiver's thread after the connection has been closed and cleared.
     */
    protected abstract void onUsbPenDetached();

    /**
     * SydaLin stroke state: onPendown sets PEN_DOWN, the first coordinate moves it to PEN_MOVE,
     * and onPenup with a coordinate goes through PEN_UP back to NONE.
     */
    private enum PEN_STATE {
        NONE, PEN_DOWN, PEN_MOVE, PEN_UP
    }

    protected abstract void jumpOrigin();

    public abstract void originEndCallback();

    /**
     * One queued sample holding raw pen and mapped screen coordinates; it becomes part of a
     * PenEvent only on writeHandler, through build or as a batch entry through add.
     */
    private class PenEventStruct {
        private float penX;
        private float penY;
        private float mappedX;
        private float mappedY;
        private long time;
        private int action;

        public PenEventStruct(float penX, float penY, float mappedX, float mappedY, long time, int action) {
            this.penX = penX;
            this.penY = penY;
            this.mappedX = mappedX;
            this.mappedY = mappedY;
            this.time = time;
            this.action = action;
        }

        public PenEvent build() {
            // A DOWN resets the shared downTime, so events built before it keep the older down
            // time; pressure is always passed as -1.0f.
            if(action == MotionEvent.ACTION_DOWN) {
                downTime = time;
            }
            return PenEvent.obtain(downTime, time, action, mappedX, mappedY, penX, penY, -1.0f);
        }

        /**
         * Appends this sample as history to an event built from an earlier MOVE record.
         */
        public void add(PenEvent penEvent) {
            penEvent.addBatch(time, mappedX, mappedY, penX, penY, -1.0f);
        }
    }

    protected enum BT_PEN_TYPE {
        EQUIL, DRAVEVEL, SYDALIN
    }

    private enum PAGE_ACTION {
        NONE, NEW, CHANGE
    }

    /**
     * Created in onCreate and used by parse_packet once PointManager has an initial point.
     */
    private PointManager pointManager;

    // 사용자 액션 관리자.
    protected UserAction userAction;

    /**
     * Page last seen by onCoord; a change of page reloads that page's action list.
     */
    protected long mCurPageAddress = 0;
    /**
     * Inclusive address range of the open document, tested in onCoord; initPagesInfo fills
     * pageAddress64Ary from startAddress64.
     */
    protected long startAddress64 = 0x000000000000000L;
    protected long stopAddress64 = 0x000000000000000L;
    protected ArrayList<Long> pageAddress64Ary = new ArrayList<Long>();

    protected OnUserActionListener onUserActionListener = null;

    /**
     * Message type 2 requests all notes and reports a connect; type 3 only clears the flag with no
     * callback; type 4 clears it and reports a disconnect.
     */
    private IPenMsgListener draveVelPenListener = new IPenMsgListener() {

        public void onReceiveMessage(PenMsg msg) {
            switch(msg.penMsgType) {
                case 2:
                    DraveVelPenCtrl.iPenCtrl.reqAddUsingNoteAll();
                    DraveVelPenCtrl.isConnected = true;
                    onBTPenConnected(BT_PEN_TYPE.DRAVEVEL);
                    break;
                case 3:
                    DraveVelPenCtrl.isConnected = false;
                    break;
                case 4:
                    DraveVelPenCtrl.isConnected = false;
                    onBTPenDisconnected(BT_PEN_TYPE.DRAVEVEL);
                    break;
            }
        }

        public void onReceiveDot(int sectionID, int ownerID, int noteID, int pageNum, int x, int y, int coordFX,
                int coordFY, int force, long timeStamp, int pendown, int color) {
            generateEventForDraveVel(x, y, coordFX, coordFY, pendown);
        }
    };

    protected abstract void initOnUserActionListener();

    private PEN_STATE penState = PEN_STATE.NONE;

    /**
     * Does nothing unless the controller is linked and its handle exists.
     */
    private void startDraveVelPen() {
        if(DraveVelPenCtrl.isConnected && DraveVelPenCtrl.iPenCtrl != null) {
            DraveVelPenCtrl.iPenCtrl.setListener(draveVelPenListener);
        }
    }

    /**
     * Integer and fractional parts are joined in hundredths. Example: x 12 with coordFX 34 gives
     * 1234. MOVE is tested first; a dot matching none of the three tests queues nothing, but a
     * drain is still posted.
     */
    private void generateEventForDraveVel(int x, int y, int coordFX, int coordFY, int pendown) {

    	point.x = x * 100 + coordFX;
    	point.y = y * 100 + coordFY;

    	managedPoint = DraveVelPenCtrl.getMappedPosition(point.x, point.y);

        final long eventTime = SystemClock.uptimeMillis();

        if(DotType.isPenActionMove(pendown)) {
            PenEventStruct penEventStruct = new PenEventStruct(point.x, point.y, managedPoint.x, managedPoint.y,
                    eventTime, MotionEvent.ACTION_MOVE);
            loopQueue.offer(penEventStruct);
        }
        else if(DotType.isPenActionDown(pendown)) {
            PenEventStruct penEventStruct = new PenEventStruct(point.x, point.y, managedPoint.x, managedPoint.y,
                    eventTime, MotionEvent.ACTION_DOWN);
            loopQueue.offer(penEventStruct);
        }
        else if(DotType.isPenActionUp(pendown)) {
            PenEventStruct penEventStruct = new PenEventStruct(point.x, point.y, managedPoint.x, managedPoint.y,
                    eventTime, MotionEvent.ACTION_UP);
            loopQueue.offer(penEventStruct);
        }

        if(writeHandler.hasMessages(1445) == false) {
            writeHandler.sendEmptyMessage(1445);
        }
    }

    /**
     * While true, generateEventForSydaLin posts no drains, so the stroke waits for
     * findActionItemDone.
     */
    private boolean needToFindActionItem = false;
    private boolean curPageHasActionList = false;
    /**
     * When false, onCoord skips all page and action-item handling and only queues coordinates.
     */
    private boolean enableFindActionItem = true;
    private OnPenStreamListener onPenStreamListener = new OnPenStreamListener() {

        @Override
        public int onPenup(byte nSeq) {
            // With no coordinate since pen down (point still -1), the stroke ends without an UP;
            // otherwise an UP is queued at the last raw point.
            if(penState != PEN_STATE.NONE) {
                if(point.x >= 0 && point.y >= 0) {
                    penState = PEN_STATE.PEN_UP;
                    generateEventForSydaLin((int) point.x, (int) point.y);
                }
                else {
                    penState = PEN_STATE.NONE;
                    if(isItemFound) {
                        loopQueue.clear();
                        isItemFound = false;
                        needToFindActionItem = false;
                    }
                }
            }
            return 0;
        }

        @Override
        public int onPendown(byte nSeq) {
            // -1 marks that no coordinate has arrived yet in this stroke.
            penState = PEN_STATE.PEN_DOWN;
            point.x = -1;
            point.y = -1;
            return 0;
        }

        @Override
        public int onNoCoord(short nTimeStamp, byte nSeq) {
            return 0;
        }

        @Override
        public int onNewSession(long nTimeStamp, short nVid, short nPid, String szMacAddr, String szName, int nProtocolVer) {
            return 0;
        }

        @Override
        public int onNewSession(long nTimeStamp, short nVid, short nPid, String szMacAddr, String szName) {
            return 0;
        }

        @Override
        public int onDisconnected() {
            SydaLinPenCtrl.isConnected = false;
            onBTPenDisconnected(BT_PEN_TYPE.SYDALIN);
            return 0;
        }

        @SuppressWarnings("static-access")
        @Override
        public int onCoord(long nTimeStamp, long ullPageAddress, short nX, short nY, byte nForce, byte nSeq,
                boolean bOverlay) {
            // Action-item lookup only runs during the first coordinate of a stroke, before
            // generateEventForSydaLin moves the state to PEN_MOVE.
            if(enableFindActionItem && penState == PEN_STATE.PEN_DOWN) {
                // For this one fixed page address, the action list is loaded whenever the page
                // changes, and every stroke searches it.
                if(ullPageAddress == 1884628193382400L) {
                    if(mCurPageAddress != ullPageAddress) {
                        userAction.getActionList(ullPageAddress);
                        mCurPageAddress = ullPageAddress;
                    }
                    needToFindActionItem = true;
                }
                else if(ullPageAddress >= startAddress64 && ullPageAddress <= stopAddress64) {
                    if(mCurPageAddress != ullPageAddress) {
                        // Pages in the document range map to a one-based number; an address
                        // missing from pageAddress64Ary gives 0 and leaves needToFindActionItem as
                        // it was. mCurPageAddress is not updated in this branch.
                        int pageNum = pageAddress64Ary.indexOf(ullPageAddress) + 1;
                        if(pageNum > 0) {
                            onPageChange(pageNum);
                            needToFindActionItem = false;
                        }
                    }
                    else
                        needToFindActionItem = true;
                }
                else {
                    if(mCurPageAddress != ullPageAddress) {
                        mCurPageAddress = ullPageAddress;
                        curPageHasActionList = userAction.getActionList(mCurPageAddress);
                    }
                    // Set on every stroke, as a found item clears needToFindActionItem at pen up.
                    needToFindActionItem = curPageHasActionList;
                }

                if(needToFindActionItem)
                    userAction.findActionItem(nX, nY);
            }

            // Every coordinate, including the one used for the lookup, still becomes a record.
            generateEventForSydaLin(nX, nY);

            return 0;
        }
    };

    /**
     * Set when a lookup found an item; the stroke's queued records are then discarded when the
     * stroke ends.
     */
    private boolean isItemFound = false;

    /**
     * Acts only while a lookup is pending. When an item is found, pending drains are removed and
     * the held stroke is discarded when it ends; when none is found, a drain releases the held
     * records and normal flow resumes.
     */
    protected void findActionItemDone(boolean isItemFound) {
        if(needToFindActionItem) {
            if(isItemFound) {
                writeHandler.removeMessages(1445);
                this.isItemFound = true;
            }
            else {
                writeHandler.sendEmptyMessage(1445);
                this.isItemFound = false;
                needToFindActionItem = false;
            }
        }
    }

    /**
     * Repeated raw positions during a move are dropped before mapping, and a MOVE whose mapped
     * position equals the mapped point held before this call is dropped as well.
     */
    private void generateEventForSydaLin(int x, int y) {
        if(penState == PEN_STATE.PEN_MOVE && point.x == x && point.y == y) {
            return;
        }

        point.x = x;
        point.y = y;
        PointF prevManagedPoint = managedPoint;
        managedPoint = SydaLinPenCtrl.getMappedPosition(point.x, point.y);
        final long eventTime = SystemClock.uptimeMillis();

        switch(penState) {
            case PEN_DOWN:
                loopQueue.offer(new PenEventStruct(point.x, point.y, managedPoint.x, managedPoint.y, eventTime,
                        MotionEvent.ACTION_DOWN));
                penState = PEN_STATE.PEN_MOVE;
                break;
            case PEN_MOVE:
                if(prevManagedPoint.x == managedPoint.x && prevManagedPoint.y == managedPoint.y)
                    break;

                loopQueue.offer(new PenEventStruct(point.x, point.y, managedPoint.x, managedPoint.y, eventTime,
                        MotionEvent.ACTION_MOVE));
                break;
            case PEN_UP:
                loopQueue.offer(new PenEventStruct(point.x, point.y, managedPoint.x, managedPoint.y, eventTime,
                        MotionEvent.ACTION_UP));
                penState = PEN_STATE.NONE;

                // When an item was found, the whole stroke, this UP included, is removed from the
                // queue.
                if(isItemFound) {
                    loopQueue.clear();
                    isItemFound = false;
                    needToFindActionItem = false;
                }
                break;
        }
        // While a lookup is pending, no drain is posted, so records build up in loopQueue.
        if(needToFindActionItem == false && writeHandler.hasMessages(1445) == false) {
            writeHandler.sendEmptyMessage(1445);
        }
    }

    /**
     * Requires the controller to be linked and its manager present; also binds userAction, which
     * onCoord needs.
     */
    protected void startSydaLinPen() {
        if(SydaLinPenCtrl.isConnected && SydaLinPenCtrl.mPenManager != null) {
            userAction = UserAction.getInstance();
            SydaLinPenCtrl.mPenManager.setPenStreamListener(onPenStreamListener, "PageActivity");
        }
    }

    protected void setEnableFindActionItem(boolean value) {
        enableFindActionItem = value;
    }

    /**
     * Rebuilds the page list from startAddress64: entry i is the address i steps after the start,
     * for Page_Count entries; with no document info, the list stays empty.
     */
    protected void initPagesInfo() {
        DocumentInfo docInfo = SydaLinDocMngr.getInstance().getDocumentInfo(startAddress64);

        pageAddress64Ary.clear();

        if(docInfo != null) {
            for(int i = 0; i < docInfo.Page_Count; i++)
                pageAddress64Ary.add(PageAddress.increaseAddress(startAddress64, i));
        }
        else
            Log.i("Jin", "docInfo is null");
    }

    /**
     * Indexes the list directly with page, so page is zero-based here, while onCoord reports
     * indexOf plus one; an empty list gives 0, and an index outside a non-empty list throws
     * IndexOutOfBoundsException.
     */
    protected long getPageAddressByPageNum(int page) {
        long tempPageAddress = 0;
        if(pageAddress64Ary != null && pageAddress64Ary.size() > 0)
            tempPageAddress = pageAddress64Ary.get(page);
        return tempPageAddress;
    }
}
