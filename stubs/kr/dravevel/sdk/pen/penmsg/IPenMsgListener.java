/*
 * Stand-in for a pen device's SDK (DraveVel): no device is reached here, and none reports itself
 * connected. What the pen reports.
 */
package kr.dravevel.sdk.pen.penmsg;

public interface IPenMsgListener {

	void onReceiveMessage(PenMsg msg);

	void onReceiveDot(int sectionID, int ownerID, int noteID, int pageNum, int x, int y, int coordFX,
			int coordFY, int force, long timeStamp, int pendown, int color);
}
