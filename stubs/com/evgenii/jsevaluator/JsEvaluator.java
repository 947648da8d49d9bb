package com.evgenii.jsevaluator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evgenii.jsevaluator.interfaces.JsCallback;

/**
 * Stand-in for the js-evaluator library (runs JavaScript in a hidden WebView; not served on
 * Maven Central, and no WebView runs scripts here): only the members the app calls. No script is
 * run: the callback gets an empty result on the main thread, as the library answers on the UI
 * thread.
 */
public class JsEvaluator {

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public JsEvaluator(Context context) {
	}

	public void evaluate(String jsCode, final JsCallback resultCallback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				resultCallback.onResult("");
			}
		});
	}
}
