package tormelor.android.omnipdfengine;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

/**
 * Activity that shows the PDF engine layout and its options menu.
 */
public class OmniPDFEngine extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_omni_pdfengine);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_omni_pdfengine, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}

}
