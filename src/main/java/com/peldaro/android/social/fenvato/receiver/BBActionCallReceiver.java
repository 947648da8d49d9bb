/*
 * Starts the incoming video-call screen when a broadcast carries a start-call message for a
 * conversation from another user. The screen opens only if no call has already been started
 * according to BBApp.flagStartCall.
 */
package com.peldaro.android.social.fenvato.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peldaro.android.social.fenvato.BBApp;
import com.peldaro.android.social.fenvato.page.chat.video.BBChatVideoActivity;
import com.peldaro.android.social.fenvato.page.chat.video.BBChatVideoUtils;

public class BBActionCallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		String conversationId =intent.getStringExtra("conversationId");
		String fromUserId = intent.getStringExtra("fromUserId");
		String notificationMessage = intent.getStringExtra("notificationMessage");
		String currentUserId = BBApp.getCurrentUserId(context);

		// Each condition must hold: a user is signed in, the sender is not that user, the message
		// is a start-call code, and the flag is 0. Once the flag is raised, later broadcasts are
		// ignored until it returns to 0.
		if(currentUserId != null && !currentUserId.equals(fromUserId) && BBChatVideoUtils.isCodeStartCall(notificationMessage) && BBApp.flagStartCall == 0){
			// start new  activity call
            Intent intentVideoCall = new Intent(context, BBChatVideoActivity.class);
            intentVideoCall.putExtra("conversationId", conversationId);
            // Opens the activity as the receiving side of the call.
            intentVideoCall.putExtra("iscaller", false);
            // Needed because a receiver's context is not an Activity, so the activity must start
            // in a new task.
            intentVideoCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentVideoCall);

            BBApp.flagStartCall++;
		}
		
	}
}
