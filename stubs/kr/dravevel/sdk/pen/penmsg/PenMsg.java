/*
 * Stand-in for a pen device's SDK (DraveVel): no device is reached here, and none reports itself
 * connected. A message from the pen: 2 connected, 3 connection lost, 4 disconnected.
 */
package kr.dravevel.sdk.pen.penmsg;

public class PenMsg {

	public int penMsgType;

	public PenMsg(int penMsgType) {
		this.penMsgType = penMsgType;
	}
}
