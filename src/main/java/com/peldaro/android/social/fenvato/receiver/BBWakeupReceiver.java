/*
 * On each broadcast it receives, starts the app's ongoing services through BBApp; unlike the boot
 * receiver, it does not register the alarm again.
 */
package com.peldaro.android.social.fenvato.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peldaro.android.social.fenvato.BBApp;

public class BBWakeupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

        BBApp.startOngoingServices(context);
    }
	
}
