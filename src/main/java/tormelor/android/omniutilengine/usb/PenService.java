/*
 * Receives pen samples and connection changes as broadcasts, queues the samples, and hands them to
 * one listener as PenEvent objects on a Handler's thread. onReceive drops moves and hovers that
 * repeat the last position and appends the rest to loopQueue. It then posts MSG_ID if none is
 * pending. WriteHandler drains the queue one message at a time, folding runs of moves or hovers
 * into one batched event. registerReceiver must come first, since it sets the listener and creates
 * the handler; unregisterReceiver stops the drain loop.
 */
package tormelor.android.omniutilengine.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;
import java.util.Queue;

public class PenService {
	/**
	 * Time of the latest ACTION_DOWN, set by PenEventStruct.build and passed as the down time of
	 * every event built after it.
	 */
	private long downTime;
	/**
	 * Shared by onReceive and WriteHandler without locking. Both run on the main thread only when
	 * registerReceiver is called there, since the receiver is registered without a scheduler and
	 * the handler takes the calling thread's Looper.
	 */
	private Queue<PenEventStruct> loopQueue = new LinkedList<PenService.PenEventStruct>();
	private WriteHandler writeHandler;
	private static volatile PenService single;
	private OnPenEventListener penEventListener;

	private PenService() {
	}

	/**
	 * Double-checked lazy creation: the volatile field lets the unlocked first check see a fully
	 * built instance, and the second check inside the lock keeps two racing callers from each
	 * creating one.
	 */
	public static PenService getInstance() {
		if (single == null) {
			synchronized (PenService.class) {
				if (single == null)
					single = new PenService();
			}
		}
		return single;
	}

	public void registerReceiver(Context context,
			OnPenEventListener penEventListener) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("TORMELOR_USB_ACTION_EVENT");
		filter.addAction("TORMELOR_USB_CONNECT_EVENT");
		context.registerReceiver(mUsbReceiver, filter);
		this.penEventListener = penEventListener;
		// Samples left from an earlier registration are discarded before delivery starts.
		loopQueue.clear();
		// The handler is made once per registration, and new Handler() binds to the calling
		// thread's Looper, so this method needs a thread that has one. The empty message starts
		// the drain loop.
		if (writeHandler == null) {
			writeHandler = new WriteHandler();
			writeHandler.sendEmptyMessage(MSG_ID);
		}
		//send connected
		context.sendBroadcast(new Intent("tormelor.android.action_usb_connected"));
	}

	public void unregisterReceiver(Context context) {
		context.unregisterReceiver(mUsbReceiver);
		// Removing the pending message and dropping the handler ends the drain loop; the next
		// registerReceiver builds a fresh one.
		writeHandler.removeMessages(MSG_ID);
		writeHandler = null;
	}

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

		// Last mapped position that was queued, kept across broadcasts; both start at 0.
		private float prevX;
		private float prevY;

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("TORMELOR_USB_ACTION_EVENT")) {
				float penPointX = intent.getFloatExtra("PEN_POINT_X", 0);
				float penPointY = intent.getFloatExtra("PEN_POINT_Y", 0);
				float usbPointX = intent.getFloatExtra("MAPPED_POINT_X", 0);
				float usbPointY = intent.getFloatExtra("MAPPED_POINT_Y", 0);
				long time = intent.getLongExtra("TIME", 0);
				int penAction = intent.getIntExtra("ACTION", 0);
				// skip move and hover events that do not change position
				if (prevX != usbPointX || prevY != usbPointY
						|| !(penAction == PenEvent.ACTION_MOVE || penAction == PenEvent.ACTION_HOVER)) {
					// For example, with prev at (10, 20), a move at (10, 20) is dropped, while a
					// move at (11, 20) or any other action at (10, 20) is queued and becomes the
					// new prev.
					PenEventStruct pes = new PenEventStruct(penPointX,
							penPointY, usbPointX, usbPointY, time, penAction);
					loopQueue.offer(pes);
					prevX = usbPointX;
					prevY = usbPointY;
					// Posts only when no drain message is pending, so at most one MSG_ID waits at
					// a time; otherwise the running loop picks this sample up.
					if (!writeHandler.hasMessages(MSG_ID))
						writeHandler.sendEmptyMessage(MSG_ID);
				}

			} else if (action.equals("TORMELOR_USB_CONNECT_EVENT")) {
				if (penEventListener != null) {
					int penConnectState = intent.getIntExtra(
							"CONNECT", 0);
					// CONNECT 1 reports connected and 2 disconnected. 0, which is also the value
					// when the extra is missing, and any other value are ignored.
					if (penConnectState != 0) {
						if (penConnectState == 1) {
							penEventListener.isConnected(true);
						} else if (penConnectState == 2) {
							penEventListener.isConnected(false);
						}
					}
				}
			}
		}
	};

	public interface OnPenEventListener {
		public void onPen(PenEvent event);

		public void onButtonPressed();

		public void onButtonReleased();

		public void isConnected(boolean isConnected);
	}

	/**
	 * Holds one queued sample; as an inner class, build reads and writes the outer downTime.
	 */
	private class PenEventStruct {
		public PenEventStruct(float penX, float penY, float mappedX, float mappedY,
				long time, int action) {
			this.penX = penX;
			this.penY = penY;
			this.mappedX = mappedX;
			this.mappedY = mappedY;
			this.time = time;
			this.action = action;
		}

		private float penX;
		private float penY;
		private float mappedX;
		private float mappedY;
		private long time;
		private int action;

		/**
		 * An ACTION_DOWN sample records its own time first, so the down event and every later
		 * event carry that time as their down time until the next down.
		 */
		public PenEvent build() {
			if (action == PenEvent.ACTION_DOWN) {
				downTime = time;
			}
			return PenEvent.obtain(downTime, time, action, mappedX, mappedY, penX,
					penY, -1);
		}

		/**
		 * Appends this sample as a batched entry of an event already built from an earlier sample
		 * with the same action.
		 */
		public void add(PenEvent event) {
			event.addBatch(time, mappedX, mappedY, penX, penY, -1);
		}

	}

	private static final int MSG_ID = 1445;

	private class WriteHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Peeks first so that the head's action decides whether a single event or a batch is
			// built.
			PenEventStruct penEventStruct =loopQueue.peek();
			if (penEventStruct != null) {
			if (!((penEventStruct.action == PenEvent.ACTION_MOVE ||penEventStruct.action == PenEvent.ACTION_HOVER))) {
				penEventStruct = loopQueue.poll();
				penEventListener.onPen(penEventStruct.build());
			} else {
			// batch consecutive move events into one PenEvent
			if (penEventStruct.action==PenEvent.ACTION_MOVE) {
				PenEvent event = loopQueue.poll().build();
				for (int i = 0; i < loopQueue.size(); i++) {
					if (!(loopQueue.peek().action == PenEvent.ACTION_MOVE)) {
						break;
					}
					loopQueue.poll().add(event);
				}
				penEventListener.onPen(event);
			}else if (penEventStruct.action==PenEvent.ACTION_HOVER) {
				PenEvent event = loopQueue.poll().build();
				for (int i = 0; i < loopQueue.size(); i++) {
					if (!(loopQueue.peek().action == PenEvent.ACTION_HOVER)) {
						break;
					}
					loopQueue.poll().add(event);
				}
				penEventListener.onPen(event);
			}
			}

				// Re-posting with no delay lets other messages run between events. When the queue
				// is empty nothing is posted, and the loop waits for onReceive to start it again.
				sendEmptyMessageDelayed(MSG_ID, 0);
			}
		}
	}
}
