/*
 * Keeps the chat messaging engine and the signal message handler running for as long as this
 * started service lives. onCreate starts the engine and then initializes the handler on a separate
 * thread, because initHandler sets up the PubNub client and a time request. onDestroy tears both
 * down in reverse order.
 */
package com.peldaro.android.social.fenvato.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.page.chat.BBMessagingEngine;
import com.peldaro.android.social.fenvato.signal.BBSignalMessageHandler;

public class BBMessageReceiverService extends Service {

	private static final String TAG = "BBMessageReceiverService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		RemoteLogger.i(TAG, "********** Start Service **********");
		// The engine listens for PubNub being ready, so it starts before the handler.
		BBMessagingEngine.getInstance(this).startEngine();
		new Thread(new Runnable() {
			@Override
			public void run() {
				BBSignalMessageHandler.getInstance(BBMessageReceiverService.this).initHandler();
			}
		}).start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again and restarts the engine and the handler.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		RemoteLogger.i(TAG, "********** Destroy Service **********");
		BBSignalMessageHandler.getInstance(this).destoryHandler();
		BBMessagingEngine.getInstance(this).stopEngine();
	}

}
