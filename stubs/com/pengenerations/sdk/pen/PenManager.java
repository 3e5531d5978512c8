/*
 * Stand-in for a pen device's SDK (PenGenerations): no device is reached here, and none reports itself
 * connected. The registered stream listener is kept, so that a caller standing in for the pen can deliver its events.
 */
package com.pengenerations.sdk.pen;

import android.content.Context;

public class PenManager {

	private static PenManager instance;

	private OnPenStreamListener penStreamListener;

	public static synchronized PenManager GetInstance(Context context) {
		if (instance == null) instance = new PenManager();
		return instance;
	}

	public void setPenStreamListener(OnPenStreamListener listener, String owner) {
		penStreamListener = listener;
	}

	public OnPenStreamListener getPenStreamListener() {
		return penStreamListener;
	}
}
