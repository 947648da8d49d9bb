package com.peldaro.android.social.fenvato.webapi;

/**
 * Listener interface to get return value
 * 
 * @param <T>
 */
public interface OnAPICompletedListener <T> {
	/*
	 * API completion listener
	 */
	void onCompleted(T webapi);
	
	/**
	 * API fail  listener
	 * 
	 * @param webapi
	 */
	void onFailed(T webapi);
	
	/**
	 * API cancel  listener
	 * 
	 * @param webapi
	 */
	void onCanceled(T webapi);
}
