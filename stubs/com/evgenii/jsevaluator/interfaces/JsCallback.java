package com.evgenii.jsevaluator.interfaces;

/**
 * Stand-in for the js-evaluator library's callback (not served on Maven Central): only the member
 * the app implements.
 */
public interface JsCallback {
	void onResult(String result);
}
