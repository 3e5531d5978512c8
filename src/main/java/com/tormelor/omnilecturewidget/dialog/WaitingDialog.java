/*
 * Wraps a spinner ProgressDialog that the user cannot cancel and that shows a fixed message. show
 * acts directly on the caller's thread, while dismiss always hands its work to the main looper.
 */
package com.tormelor.omnilecturewidget.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A "please wait" spinner that the user cannot cancel. dismiss may be called from any thread.
 */
public class WaitingDialog {

	private final ProgressDialog progressDialog;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	public WaitingDialog(Context context) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Please wait...");
		progressDialog.setCancelable(false);
	}

	public void show() {
		progressDialog.show();
	}

	public void dismiss() {
		// The dismiss is posted rather than run directly, so a worker thread may end the dialog;
		// it runs after any main-thread work already queued.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
			}
		});
	}
}
