package tormelor.android.omniutilengine;

import static com.tormelor.omnilecture_player.Lectures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import kr.dravevel.sdk.pen.PenCtrl;
import kr.dravevel.sdk.pen.penmsg.PenMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tormelor.android.omniutilengine.hw_pen.DraveVelPenCtrl;
import tormelor.android.omniutilengine.usb.PenEvent;
import tormelor.android.omniutilengine.usb.UsbPenActivity;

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
		protected void onPenSleep() {}
		protected void onClosePenSleepAction() {}
		protected void onPageNaviAction(int naviNum) {}
		protected void onPageChange(int curPage) {}
		protected void onBTPenConnected(BT_PEN_TYPE penType) { calls.add("connected " + penType); }
		protected void onBTPenDisconnected(BT_PEN_TYPE penType) { calls.add("disconnected " + penType); }
		protected void onUsbPenAttached() {}
		protected void onUsbPenDetached() {}
		protected void jumpOrigin() {}
		public void originEndCallback() {}
		protected void initOnUserActionListener() {}
		public void run() {}
	}

	@Test
	public void draveVelPenDotsArriveMappedAndItsMessagesConnectAndDisconnect() {
		DraveVelPenCtrl.startUp("00:11:22:33:44:55", null);
		DraveVelPenCtrl.setOriginBaseData(0, 0, 800, 1280);
		DraveVelPenCtrl.setOriginPenData(0, 0, 8000, 12800);
		DraveVelPenCtrl.setDefaultPageSize(800, 1280, false);
		DraveVelPenCtrl.isConnected = true;
		// the system's part: it runs the app at the manifest's target SDK (23), which permits the
		// world-readable preferences that PointManager opens
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 23;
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
