/*
 * On each broadcast it receives, starts the app's ongoing services and registers the wake-up alarm
 * through BBApp.
 */
package com.peldaro.android.social.fenvato.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peldaro.android.social.fenvato.BBApp;

public class BBBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

        BBApp.startOngoingServices(context);
        BBApp.registerWakeUpAlarm(context);
    }
	
}
