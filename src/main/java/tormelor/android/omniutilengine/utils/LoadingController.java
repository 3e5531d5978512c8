/*
 * Wraps a ProgressDialog passed in at construction and keeps it in a final field for the object's
 * lifetime.
 */
package tormelor.android.omniutilengine.utils;

import android.app.ProgressDialog;

/**
 * Holds the progress dialog that UsbPenActivity shows while a pen connects.
 */
public class LoadingController {

	private final ProgressDialog progressDialog;

	public LoadingController(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}
}
