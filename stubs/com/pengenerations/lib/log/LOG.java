/*
 * Stand-in for the pen maker's document store (com.pengenerations.lib): log calls, printed to logcat while logging is on.
 */
package com.pengenerations.lib.log;

import android.util.Log;

public class LOG {

	private static boolean enabled = true;

	public static void setLog(boolean on) {
		enabled = on;
	}

	public static void d(String tag, String msg) {
		if (enabled) Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (enabled) Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (enabled) Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (enabled) Log.e(tag, msg);
	}
}
