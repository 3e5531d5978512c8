/*
 * Stand-in for a pen device's SDK (DraveVel): no device is reached here, and none reports itself
 * connected. The pen's control interface.
 */
package kr.dravevel.sdk.pen;

import kr.dravevel.sdk.pen.penmsg.IPenMsgListener;

public interface IPenCtrl {

	void startup();

	void setListener(IPenMsgListener listener);

	void connect(String mac);

	void reqAddUsingNoteAll();
}
