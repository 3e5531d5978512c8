package tormelor.android.omniutilengine.usb;

import static com.tormelor.omnilecture_player.Lectures.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Handler;
import android.os.Parcelable;

import com.nortenix.bt.lib.PNFPenController;
import com.nortenix.bt.lib.PenDataClass;
import com.pengenerations.lib.useraction.UserActionItem;
import com.pengenerations.sdk.pen.OnPenStreamListener;
import com.pengenerations.sdk.pen.PenManager;
import com.pengenerations.sdk.useraction.OnUserActionListener;
import com.tormelor.omnilecture_player.Lectures;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.dravevel.sdk.pen.PenCtrl;
import kr.dravevel.sdk.pen.penmsg.PenMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import tormelor.android.omniutilengine.hw_pen.DraveVelPenCtrl;
import tormelor.android.omniutilengine.hw_pen.EquilPenCtrl;
import tormelor.android.omniutilengine.hw_pen.SydaLinPenCtrl;
import tormelor.android.omniutilengine.pg.doc.SydaLinDocMngr;
import tormelor.android.omniutilengine.pg.doc.UserAction;

@RunWith(RobolectricTestRunner.class)
public class PenInputTest {

	/** The app's own activity on top of the library's UsbPenActivity: it records what reaches it. */
	public static class PenHost extends UsbPenActivity {
		final List<String> calls = new ArrayList<String>();
		final List<float[]> points = new ArrayList<float[]>();

		protected void onPenType(int type, int color, float width) {}
		protected void onPenEvent(PenEvent event) {
			points.add(new float[] { event.getAction(), event.getX(), event.getY() });
		}
		protected void onPenSleep() { calls.add("sleep"); }
		protected void onClosePenSleepAction() { calls.add("awake"); }
		protected void onPageNaviAction(int naviNum) { calls.add("navi " + naviNum); }
		protected void onPageChange(int curPage) { calls.add("page " + curPage); }
		protected void onBTPenConnected(BT_PEN_TYPE penType) { calls.add("connected " + penType); }
		protected void onBTPenDisconnected(BT_PEN_TYPE penType) { calls.add("disconnected " + penType); }
		protected void onUsbPenAttached() { calls.add("usb attached"); }
		protected void onUsbPenDetached() { calls.add("usb detached"); }
		protected void jumpOrigin() {}
		public void originEndCallback() {}
		protected void initOnUserActionListener() {
			onUserActionListener = new OnUserActionListener() {
				public void onUserActionClicked(UserActionItem item) {
					calls.add("action " + item.m_code);
					findActionItemDone(true);
				}
				public void onUserActionNotFound() { findActionItemDone(false); }
				public void onUserActionDBNotFound() { findActionItemDone(false); }
			};
			userAction.setUserActionListener(onUserActionListener);
		}
	}

	/** One 12-byte report of the USB pen: a non-zero lead byte, x and y low byte first, the tip bit. */
	private static byte[] report(int x, int y, boolean tip) {
		return new byte[] { 1, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8), (byte) (tip ? 1 : 0), 0, 0, 0, 0, 0, 0 };
	}

	@Test
	public void usbPenReportsArriveAsPenEventsUntilThePenIsDetached() throws Exception {
		UsbEndpoint endpoint = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 12, 1);
		UsbInterface pen = new UsbInterface(0, 0, "pen", 3, 0, 0);
		pen.setEndpoints(new Parcelable[] { endpoint });
		UsbConfiguration config = new UsbConfiguration(1, "pen", 0, 0);
		config.setInterfaces(new Parcelable[] { pen });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1b28, 0x461a, 0, 0, 0, "maker", "pen",
				"1.0", new UsbConfiguration[] { config }, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
		// the system starts the app for the plugged pen
		Intent attach = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
		ActivityController<PenHost> controller = Robolectric.buildActivity(PenHost.class, attach).setup();
		final PenHost host = controller.get();
		Lectures.waitFor(() -> host.calls.contains("usb attached"));
		assertTrue(host.isPenConnected());
		Field field = UsbPenActivity.class.getDeclaredField("mConnection");
		field.setAccessible(true);
		ShadowUsbDeviceConnection connection = shadowOf((UsbDeviceConnection) field.get(host));

		connection.writeIncomingData(report(0x0102, 0x0304, true));
		connection.writeIncomingData(report(0x0110, 0x0320, true));
		connection.writeIncomingData(report(0x0110, 0x0320, false));
		Lectures.waitFor(() -> host.points.size() == 3);
		assertEquals(3, host.points.size());
		assertArrayEquals(new float[] { 0, 0x0102, 0x0304 }, host.points.get(0), 0f);
		assertArrayEquals(new float[] { 2, 0x0110, 0x0320 }, host.points.get(1), 0f);
		assertEquals(1f, host.points.get(2)[0], 0f);

		host.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		idle(10);
		assertTrue(host.calls.contains("usb detached"));
		assertFalse(host.isPenConnected());
		// the user refuses the permission that the app asked for: the pen stays unconnected
		host.sendBroadcast(new Intent("forui.android.OmniNote.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
		for (int i = 0; i < 40 && !host.isPenConnected(); i++) {
			idle(10);
			Thread.sleep(25);
		}
		assertFalse(host.isPenConnected());
		// plugged in again, it connects as before
		controller.newIntent(attach);
		Lectures.waitFor(() -> host.calls.lastIndexOf("usb attached") > host.calls.indexOf("usb detached"));
		assertTrue(host.isPenConnected());
	}

	@Test
	public void equilPenEventsMessagesAndSleepReachTheActivity() {
		EquilPenCtrl.penController = new PNFPenController();
		EquilPenCtrl.penController.setVersion(2, 2, 2, 2);
		EquilPenCtrl.setOriginBaseData(0, 0, 800, 1280);
		EquilPenCtrl.setOriginPenData(0, 0, 400, 640);
		EquilPenCtrl.setDefaultPageSize(800, 1280, false);
		EquilPenCtrl.isEquilConnected = true;
		PenHost host = Robolectric.buildActivity(PenHost.class).setup().get();
		assertEquals("[connected EQUIL]", host.calls.toString());

		// the pen, through its SDK's handlers: down at (100, 200), a move, up
		Handler pen = EquilPenCtrl.penController.getPenHandler();
		pen.obtainMessage(1, 100, 200).sendToTarget();
		pen.obtainMessage(2, 150, 250).sendToTarget();
		pen.obtainMessage(3, 150, 250).sendToTarget();
		idle(10);
		assertEquals(3, host.points.size());
		assertArrayEquals(new float[] { 0, 200, 400 }, host.points.get(0), 0.01f);
		assertArrayEquals(new float[] { 1, 300, 500 }, host.points.get(2), 0.01f);

		// the pen reports it has no time left: the alive timer's ticks put it to sleep after ten
		Handler env = EquilPenCtrl.penController.getEnvHandler();
		PenDataClass alive = new PenDataClass();
		env.obtainMessage(48, alive).sendToTarget();
		env.obtainMessage(48, alive).sendToTarget();
		idle(10);
		for (int tick = 0; tick < 11; tick++) host.onTimerForPenAlive();
		idle(10);
		assertTrue(host.calls.contains("sleep"));

		Handler msg = EquilPenCtrl.penController.getMsgHandler();
		msg.sendEmptyMessage(102);
		idle(10);
		msg.sendEmptyMessage(49);
		msg.sendEmptyMessage(12);
		idle(10);
		assertEquals("[connected EQUIL, sleep, awake, navi 1, disconnected EQUIL]", host.calls.toString());
		assertFalse(EquilPenCtrl.isEquilConnected);
	}

	@Test
	public void penGenerationsStrokesTurnPagesAndAPrintedHotSpotFiresItsAction() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SydaLinDocMngr store = SydaLinDocMngr.init(app);
		// the note's book has pages 4096 and 4097 ("0.0.0.1.0"), the action card is page 8192 ("0.0.0.2.0")
		File book = new File(app.getCacheDir(), "book.xml");
		Files.write(book.toPath(), "<document_info File_Name=\"Book\" Page_Count=\"2\" Start_Address64=\"4096\" Stop_Address64=\"4097\"/>".getBytes());
		store.updateDocInfo(book.getAbsolutePath(), false, null);
		File card = new File(app.getCacheDir(), "card.xml");
		Files.write(card.toPath(), "<document_info File_Name=\"Card\" Page_Count=\"1\" Start_Address64=\"8192\" Stop_Address64=\"8192\"/>".getBytes());
		store.updateDocInfo(card.getAbsolutePath(), false, null);
		File actions = new File(app.getCacheDir(), "actions.xml");
		Files.write(actions.toPath(), ("<useraction table=\"L0_0_0\" book=\"Card\"><item pageAddress=\"0.0.0.2.0\" ltX=\"10\" ltY=\"10\""
				+ " rbX=\"100\" rbY=\"100\" shape=\"0\" code=\"action_next\" name=\"next\"/></useraction>").getBytes());
		assertTrue(UserAction.getInstance().installActionInfo(actions.getAbsolutePath()));

		SydaLinPenCtrl.initPenManager(app);
		SydaLinPenCtrl.setOriginBaseData(0, 0, 800, 1280);
		SydaLinPenCtrl.setOriginPenData(0, 0, 80, 128);
		SydaLinPenCtrl.isConnected = true;
		final PenHost host = Robolectric.buildActivity(PenHost.class).setup().get();
		// the app's part: its note's pages and its action listener
		host.startAddress64 = 4096;
		host.stopAddress64 = 4097;
		host.initPagesInfo();
		host.initOnUserActionListener();

		OnPenStreamListener pen = PenManager.GetInstance(app).getPenStreamListener();
		// each tap on the card's hot-spot: its action fires and the stroke is not drawn
		for (int tap = 1; tap <= 2; tap++) {
			final int taps = tap;
			pen.onPendown((byte) 0);
			pen.onCoord(0, 8192, (short) 50, (short) 50, (byte) 1, (byte) 0, false);
			Lectures.waitFor(() -> Collections.frequency(host.calls, "action action_next") == taps);
			pen.onPenup((byte) 0);
			idle(10);
		}
		assertEquals(2, Collections.frequency(host.calls, "action action_next"));
		assertEquals(0, host.points.size());
		// a page of a book with no hot-spot table ("0.0.1.0.0") matches none of the card's
		File plain = new File(app.getCacheDir(), "plain.xml");
		Files.write(plain.toPath(), "<document_info File_Name=\"Plain\" Page_Count=\"1\" Start_Address64=\"16777216\" Stop_Address64=\"16777216\"/>".getBytes());
		store.updateDocInfo(plain.getAbsolutePath(), false, null);
		assertFalse(UserAction.getInstance().getActionList(16777216L));
		UserAction.getInstance().findActionItem((short) 50, (short) 50);
		Thread.sleep(200);
		assertEquals(2, Collections.frequency(host.calls, "action action_next"));

		// a stroke on the book's second page turns to it, mapped through the calibration
		pen.onPendown((byte) 0);
		pen.onCoord(0, 4097, (short) 10, (short) 20, (byte) 1, (byte) 0, false);
		pen.onCoord(0, 4097, (short) 20, (short) 40, (byte) 1, (byte) 0, false);
		pen.onPenup((byte) 0);
		idle(10);
		assertTrue(host.calls.contains("page 2"));
		assertEquals(3, host.points.size());
		assertArrayEquals(new float[] { 0, 100, 200 }, host.points.get(0), 0.01f);
		assertArrayEquals(new float[] { 1, 200, 400 }, host.points.get(2), 0.01f);

		pen.onDisconnected();
		assertTrue(host.calls.contains("disconnected SYDALIN"));
	}

	@Test
	public void draveVelPenDotsArriveMappedAndItsMessagesConnectAndDisconnect() {
		DraveVelPenCtrl.startUp("00:11:22:33:44:55", null);
		DraveVelPenCtrl.setOriginBaseData(0, 0, 800, 1280);
		DraveVelPenCtrl.setOriginPenData(0, 0, 8000, 12800);
		DraveVelPenCtrl.setDefaultPageSize(800, 1280, false);
		DraveVelPenCtrl.isConnected = true;
		PenHost host = Robolectric.buildActivity(PenHost.class).setup().get();

		// the pen, through its SDK: a dot down at (12.34, 25.00) in pen units of 1/100, then a message
		PenCtrl.getInstance().getListener().onReceiveDot(0, 0, 0, 1, 12, 25, 34, 0, 200, 1000L, 0, 0);
		idle(50);
		assertEquals(1, host.points.size());
		assertEquals(0f, host.points.get(0)[0], 0f);
		assertEquals(123.4f, host.points.get(0)[1], 0.01f);
		assertEquals(250f, host.points.get(0)[2], 0.01f);

		PenCtrl.getInstance().getListener().onReceiveMessage(new PenMsg(2));
		PenCtrl.getInstance().getListener().onReceiveMessage(new PenMsg(4));
		assertEquals("[connected DRAVEVEL, disconnected DRAVEVEL]", host.calls.toString());
		assertFalse(DraveVelPenCtrl.isConnected);
	}
}
