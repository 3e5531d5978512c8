/*
 * Stand-in for a pen device's SDK (DraveVel): no device is reached here, and none reports itself
 * connected. A dot's pen action: 0 down, 1 move, 2 up.
 */
package kr.dravevel.sdk.ink.structure;

public class DotType {

	public static final int PEN_ACTION_DOWN = 0;
	public static final int PEN_ACTION_MOVE = 1;
	public static final int PEN_ACTION_UP = 2;

	public static boolean isPenActionDown(int type) {
		return type == PEN_ACTION_DOWN;
	}

	public static boolean isPenActionMove(int type) {
		return type == PEN_ACTION_MOVE;
	}

	public static boolean isPenActionUp(int type) {
		return type == PEN_ACTION_UP;
	}
}
