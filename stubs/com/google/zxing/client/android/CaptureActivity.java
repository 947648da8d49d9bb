package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the zxing camera QR scanner (CaptureActivity, not served as a library and needs a
 * camera): only what the app uses. No camera is opened. A test sets the text of the next scan with
 * setScanResult; the screen then finishes at once with RESULT_OK and that text under the "RESULT"
 * extra, which is where the app reads it. With no text set it finishes with RESULT_CANCELED, as when
 * the user backs out of the scanner.
 */
public class CaptureActivity extends Activity {

	public static final String RESULT = "RESULT";

	private static String sNextResult;

	/**
	 * The text the next started scanner returns; used once.
	 */
	public static synchronized void setScanResult(String text) {
		sNextResult = text;
	}

	private static synchronized String takeScanResult() {
		String text = sNextResult;
		sNextResult = null;
		return text;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = takeScanResult();
		if (text == null) {
			setResult(RESULT_CANCELED);
		} else {
			Intent data = new Intent();
			data.putExtra(RESULT, text);
			setResult(RESULT_OK, data);
		}
		finish();
	}
}
