/*
 * Stand-in for a pen device's SDK (DraveVel): no device is reached here, and none reports itself
 * connected. The listener that setListener registers is kept for a caller that delivers the pen's messages and dots.
 */
package kr.dravevel.sdk.pen;

import kr.dravevel.sdk.pen.penmsg.IPenMsgListener;

public class PenCtrl implements IPenCtrl {

	private static PenCtrl instance;

	private IPenMsgListener listener;

	public static synchronized PenCtrl getInstance() {
		if (instance == null) instance = new PenCtrl();
		return instance;
	}

	public void startup() {
	}

	public void setListener(IPenMsgListener listener) {
		this.listener = listener;
	}

	public IPenMsgListener getListener() {
		return listener;
	}

	/** No Bluetooth here: the connection is never made. */
	public void connect(String mac) {
	}

	public void reqAddUsingNoteAll() {
	}
}
