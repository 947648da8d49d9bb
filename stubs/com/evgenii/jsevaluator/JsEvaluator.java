package com.evgenii.jsevaluator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evgenii.jsevaluator.interfaces.JsCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the js-evaluator library (runs JavaScript in a hidden WebView; not served on
 * Maven Central, and no WebView runs scripts here): only the members the app calls. No script is
 * run. Each script is kept, so a test can see what was given, and the callback gets an empty
 * result on the main thread, as the library answers on the UI thread.
 */
public class JsEvaluator {

	private static final List<String> sEvaluated = new ArrayList<String>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public JsEvaluator(Context context) {
	}

	public void evaluate(String jsCode, final JsCallback resultCallback) {
		synchronized (sEvaluated) {
			sEvaluated.add(jsCode);
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				resultCallback.onResult("");
			}
		});
	}

	/**
	 * The scripts given to evaluate so far, oldest first.
	 */
	public static List<String> getEvaluatedScripts() {
		synchronized (sEvaluated) {
			return new ArrayList<String>(sEvaluated);
		}
	}
}
