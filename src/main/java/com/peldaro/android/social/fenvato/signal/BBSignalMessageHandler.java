/*
 * Owns the app's single PubNub client: it subscribes the user's own channel and one conversation
 * channel per friend, turns incoming payloads into signal messages, and publishes outgoing ones.
 * The class is itself a thread-safe queue. The subscribe callback adds parsed messages, and run(),
 * on its own thread, polls them and dispatches each one on a new thread. initHandler must run
 * first: it creates the client and requests server time, and only when that time arrives are
 * channels subscribed and BROADCAST_PUBNUB_READY sent. destoryHandler stops the polling thread,
 * unsubscribes every channel and drops the client.
 */
package com.peldaro.android.social.fenvato.signal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.peldaro.android.social.fenvato.BBApp;
import com.peldaro.android.social.fenvato.common.BBConst;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.azure.OnProfileUpdatedListener;
import com.peldaro.android.social.fenvato.model.signal.BBSignalMessage;
import com.peldaro.android.social.fenvato.model.signal.OnMessageListener;
import com.peldaro.android.social.fenvato.model.signal.chat.BBChatSignalMessage;
import com.peldaro.android.social.fenvato.page.chat.BBChatSetting;
import com.peldaro.android.social.fenvato.page.chat.BBMessagingEngine;
import com.peldaro.android.util.Utils;
import com.pubnub.api.Callback;
import com.pubnub.api.PnApnsMessage;
import com.pubnub.api.PnMessage;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;
import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public class BBSignalMessageHandler extends ConcurrentLinkedQueue<BBSignalMessage> implements Runnable {

	private static final long serialVersionUID = 2135258890820151073L;

	private static final String TAG = BBSignalMessageHandler.class.getSimpleName();

	/**
	 * Milliseconds the polling thread sleeps when the queue is empty, so a queued message can wait
	 * up to about a second before it is dispatched.
	 */
	private static final int POLL_CYCLE_MTIME = 1000;

	private static BBSignalMessageHandler instance;

	/**
	 * Channels whose subscription has connected, with the channel name as both key and value;
	 * subscribe uses it to skip channels that are already connected.
	 */
	private HashMap<String, String> mPubnubChannels = new HashMap<String, String>();
	private Thread mThread;
	/**
	 * Set by destoryHandler to end the run loop; reset by initHandler before it starts a new
	 * thread.
	 */
	private boolean mReqStop = false;
	private Context mContext;
	private Pubnub mPubnub;

	/**
	 * Creates the single instance on first use and replaces its context on every call, so the last
	 * caller's context is the one used for receivers, broadcasts and user lookups.
	 */
	public static BBSignalMessageHandler getInstance(Context context) {
		if(instance == null) {
			instance = new BBSignalMessageHandler(context);
		}
		instance.setContext(context);
		return instance;
	}

	public static String getFriendIdFromChannelName(Context context, String channelName) {
		String ownerUserId = BBUserItem.getCurrentUserName(context);
		return getFriendIdFromChannelName(context, channelName, ownerUserId);
	}

	public static ArrayList<String> getFriendsInConversation(Context context, String channelName) {
		String ownerUserId = BBUserItem.getCurrentUserName(context);
		return getFriendsInConversation(channelName, ownerUserId);
	}

	/**
	 * Splits a conversation id on '#' and returns every part not exactly equal to myId; this
	 * comparison is case-sensitive, unlike getFriendIdFromChannelName. Example: "bob#alice" with
	 * myId "alice" gives [bob].
	 */
	public static ArrayList<String> getFriendsInConversation(String conversationId, String myId) {
		ArrayList<String> result =  new ArrayList<String>();
		String[] users = conversationId.split("#");

		for (int i = 0; i < users.length; i++) {
			String uid = users[i];
			if(!uid.equals(myId)) {
				result.add(uid);
			}
		}
		return result;
	}

	/**
	 * Only the first two parts of a '#'-separated name are looked at. If the owner matches the
	 * first part, ignoring case, the second part is returned, otherwise the first. Example:
	 * "bob#alice" with owner "Alice" gives "bob", and a name without '#' such as "bob" comes back
	 * unchanged.
	 */
	public static String getFriendIdFromChannelName(Context context, String channelName, String ownerUserId) {
		String[] users = channelName.split("#");
		if (users.length >= 2) {
			String u1 = users[0];
			String u2 = users[1];
			if (ownerUserId.equalsIgnoreCase(u1)) {
				channelName = u2;
			} else {
				channelName = u1;
			}
		}
		return channelName;
	}

	public static String getChannelName(Context context, String userId) {
		String ownerUserId = BBUserItem.getCurrentUserName(context);
		return getChannelName(context, userId, ownerUserId);
	}

	/**
	 * Puts the id that sorts later in lowercase first, so both users build the same name:
	 * ("alice", "bob") and ("bob", "alice") both give "bob#alice". Null or empty ids fail the
	 * assertions.
	 */
	public static String getChannelName(Context context, String user1Id, String user2Id) {
		Assert.assertFalse(Utils.isNullOrEmpty(user1Id));
		Assert.assertFalse(Utils.isNullOrEmpty(user2Id));
		String channelName;

		if (user1Id.toLowerCase(Locale.getDefault()).compareTo(user2Id.toLowerCase(Locale.getDefault())) > 0) {
			channelName = user1Id + '#' + user2Id;
		} else {
			channelName = user2Id + '#' + user1Id;
		}
		return channelName;
	}

	private BBSignalMessageHandler(Context context) {
		setContext(context);
	}

	/**
	 * Subscribes a conversation channel for every friend of the given user, and does nothing
	 * before the client exists. subscribe skips channels that are already connected, so reloading
	 * the friends does not subscribe them twice.
	 */
	private OnProfileUpdatedListener mProfileUpdatedListener = new OnProfileUpdatedListener() {
		@Override
		public void onFriendsLoadedListener(BBUserItem userItem) {
			if(mPubnub != null) {
				for (BBUserItem friendUser : userItem.getFriends()) {
					String channelName = getChannelName(mContext, userItem.userId, friendUser.userId);
					subscribe(channelName, mSubscribeCallback);
				}
			}
		}
	};

	private Callback mSubscribeCallback = new Callback() {

		@Override
		public void connectCallback(String channel, Object message) {
			// The channel map is shared with subscribe and unsubscribe, so it is changed only
			// under the instance lock.
			synchronized (BBSignalMessageHandler.this) {
				mPubnubChannels.put(channel, channel);
			}
			if (message != null) {
				RemoteLogger.i(TAG, "Subscribe connectCallback:" + message.toString());
			}
		}

		@Override
		public void disconnectCallback(String channel, Object message) {
			synchronized (BBSignalMessageHandler.this) {
				mPubnubChannels.remove(channel);
			}
			if (message != null) {
				RemoteLogger.e(TAG, "Subscribe disconnectCallback:" + message.toString());
			}
		}

		@Override
		public void reconnectCallback(String channel, Object message) {
			if (message != null) {
				RemoteLogger.e(TAG, "Subscribe reconnectCallback:" + message.toString());
			}
		}

		@Override
		public void errorCallback(String channel, PubnubError error) {
			// Error code 110 is not logged.
			if (error != null && error.errorCode != 110) {
				RemoteLogger.e(TAG, "Subscribe errorCallback:" + error.toString());
			}
		}

		@Override
		public void successCallback(String channel, Object message) {
			if (message != null) {

				try {
					RemoteLogger.d(TAG, "Got message! channel = " + channel + ", message = "
							+ URLEncoder.encode(message.toString(), "UTF-8"));

				} catch (UnsupportedEncodingException e1) {
				}

				if (message != null && message instanceof JSONObject) {
					JSONObject obj = (JSONObject)message;
					try {
						// The signal message is read from the pn_apns.data object. A payload
						// without that object throws JSONException and is only logged as an old
						// message, and a null result from newInstance is reported to Mint instead
						// of being queued.
						final BBSignalMessage newMessage = BBSignalMessage.newInstance(mContext, obj.getJSONObject("pn_apns").getJSONObject("data"));
						if(newMessage != null) {
							// add is this queue's own method; the run loop picks the message up on
							// its next poll.
							add(newMessage);
						} else {
							Mint.logException(new Exception("invalid message = " + message));
						}

	                } catch (JSONException e) {
	                	RemoteLogger.i(TAG, "Old message! channel = " + channel + ", message = " + message);
	                }
				}
			}
		}
	};

	/**
	 * On every connectivity change the client disconnects and resubscribes its channels.
	 */
	private BroadcastReceiver mConnectionChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized(BBSignalMessageHandler.this) {
				if(mPubnub != null) {
					RemoteLogger.e(TAG, "***** PubNub disconnected. Lets resubscribe again *****");
					mPubnub.disconnectAndResubscribe();
				}
			}
		}
	};

	/**
	 * Returns false if the client could not be set up. Otherwise it asks for server time, whose
	 * callback finishes the setup, and starts the polling thread only if none is running, so
	 * repeated calls don't start a second loop.
	 */
	public boolean initHandler() {
		boolean result;
	    result = initPubnub();
	    if(result) {

	    	mPubnub.time(mSyncTimeCallback);

			if (mThread == null) {
				mReqStop = false;
				mThread = new Thread(this);
				mThread.start();
			}
	    }

	    return result;
	}

	/**
	 * Unregistering is wrapped because it throws when the receiver is not registered. The
	 * interrupt cuts short the loop's one-second sleep, and the join waits for run() to leave its
	 * loop.
	 */
	public void destoryHandler() {
		try {
			mContext.getApplicationContext().unregisterReceiver(mConnectionChangedReceiver);
		} catch (Exception e) {

		}

		if(mThread != null) {
			mReqStop = true;
			mThread.interrupt();
			try {
				mThread.join();
				mThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		unsubscribeAll();

		synchronized(this) {
			mPubnub = null;
		}
	}

	/**
	 * Creates the client here if the handler was destroyed or never initialized, which also
	 * registers the connectivity receiver.
	 */
	public Pubnub getPubnubInstance() {
		synchronized(this) {
			if(mPubnub == null) {
				initPubnub();
			}
			return mPubnub;
		}
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * The system channel is named by the current user id; nothing is subscribed when that id is
	 * null or empty.
	 */
	private void subscribeSystemChannel() {
		String systemChannelName = getSystemChannelName();
		if(!Utils.isNullOrEmpty(systemChannelName)) {
			subscribe(systemChannelName, mSubscribeCallback);

			// The user's conversation channels are subscribed now and whenever the friends reload.
			String userId = BBApp.getCurrentUserId(mContext);
			BBUserItem userItem = BBUserItem.getUserItemByUserId(userId);
			if(userItem != null) {
				userItem.setOnProfileUpdateListener(mProfileUpdatedListener);
				mProfileUpdatedListener.onFriendsLoadedListener(userItem);
			}
		}
	}

	@Override
	public void run() {
		// Each dequeued message is dispatched on its own new thread, so a slow message does not
		// block the loop and messages may be processed out of order.
		while(!mReqStop) {
			final BBSignalMessage message = poll();
			if(message == null) {
				try {
					Thread.sleep(POLL_CYCLE_MTIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			new Thread(new Runnable() { @Override public void run() {
				dispatchMessage(message);
			} } ).start();
		}
	}

	private void dispatchMessage(BBSignalMessage message) {
		Assert.assertTrue(message != null);
		// Only chat signals are handled; any other type fails the assertion.
		switch(message.type) {
		case BBSignalChat:
			BBMessagingEngine.getInstance(mContext).processIncomingMessage((BBChatSignalMessage)message);
			break;
		default:
			// Unsupported message type
			Assert.assertTrue(false);
		}
	}

	/**
	 * Handles the result of the second publish, to the conversation channel, and reports the
	 * result to the message's listener.
	 */
	class BBHistoryPublishCallback extends Callback {
		private BBSignalMessage mMessage;
		public BBHistoryPublishCallback(BBSignalMessage message) {
			mMessage = message;
		}

		@Override
		public void successCallback(String channel, Object msg) {
			try {
				RemoteLogger.v(TAG, "Sent message! channel = " + channel + ", message = " + URLEncoder.encode(mMessage.toString(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {

			}
			if(mMessage.getMessageListener() != null) {
				mMessage.getMessageListener().onMessageSent(mMessage);
			}
		}

		@Override
		public void errorCallback(String channel, PubnubError error) {
			RemoteLogger.v(BBSignalMessageHandler.class.getSimpleName(), "Failed to send message: "+ String.valueOf(error.errorCode) + ", " + error.getErrorString());
			if(mMessage.getMessageListener() != null) {
				mMessage.getMessageListener().onMessageFailed(mMessage, error.getErrorString());
			}
		}
	}

	/**
	 * Handles the publish to the friend's channel. When mPostHistoryChannel is set, success
	 * republishes the same payload to the conversation channel and leaves the listener call to
	 * BBHistoryPublishCallback.
	 */
	class BBNotifyPublishCallback extends Callback {
		private Pubnub mPubnub;
		private PnMessage mPnMessage;
		private BBSignalMessage mMessage;
		private boolean mPostHistoryChannel;
		public BBNotifyPublishCallback(Pubnub pubnub, PnMessage pnMessage, BBSignalMessage message, boolean postHistoryChannel) {
			mPubnub = pubnub;
			mPnMessage = pnMessage;
			mMessage = message;
			mPostHistoryChannel = postHistoryChannel;
		}

		@Override
		public void successCallback(String channel, Object msg) {
			try {
				RemoteLogger.v(TAG, "Sent message! channel = " + channel + ", message = " + URLEncoder.encode(mMessage.toString(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {

			}
			if(mPostHistoryChannel) {
				try {
					mPnMessage.publish(mPubnub, mMessage.conversationId, new BBHistoryPublishCallback(mMessage));
				} catch (PubnubException e) {
					e.printStackTrace();
				}
			} else {
				if(mMessage.getMessageListener() != null) {
					mMessage.getMessageListener().onMessageSent(mMessage);
				}
			}
		}

		@Override
		public void errorCallback(String channel, PubnubError error) {
			RemoteLogger.v(BBSignalMessageHandler.class.getSimpleName(), "Failed to send message: " + String.valueOf(error.errorCode) + ", " + error.getErrorString());
			if(mMessage.getMessageListener() != null) {
				mMessage.getMessageListener().onMessageFailed(mMessage, error.getErrorString());
			}
		}
	}

	/**
	 * Sends the message in two formats, one after the other. A temporary listener is installed
	 * first. When the version 1 send succeeds on both the friend channel and the conversation
	 * channel, it restores the original listener and sends the version 0 payload to the friend
	 * channel. The original listener hears of success only after that last publish, and a failure
	 * at any step is passed on to it.
	 */
	public void sendMessage(final Pubnub pubnub, final BBSignalMessage message) {

		final OnMessageListener mMsgListener = message.getMessageListener();
		message.setMessageListener(new OnMessageListener() {

			@Override
			public void onMessageSent(BBSignalMessage message) {

				message.setMessageListener(mMsgListener);
				sendMessage(pubnub, message, BBConst.PUB_MESSAGE_VERSION_0);
			}

			@Override
			public void onMessageFailed(BBSignalMessage message, String reason) {
				if(mMsgListener != null) {
					mMsgListener.onMessageFailed(message, reason);
				}

			}
		});

		sendMessage(pubnub, message, BBConst.PUB_MESSAGE_VERSION);
	}

	/**
	 * Versions other than the two known constants send nothing.
	 */
	public void sendMessage(Pubnub pubnub, BBSignalMessage message, int version) {
		if(version == BBConst.PUB_MESSAGE_VERSION) {
			sendMessageForV1(pubnub, message);
		} else if(version == BBConst.PUB_MESSAGE_VERSION_0) {
			sendMessageForV0(pubnub, message);
		}
	}

	public void sendMessageForV1(Pubnub pubnub, BBSignalMessage message) {
		Assert.assertTrue(message != null);

		PnApnsMessage apnsMessage = new PnApnsMessage();
		apnsMessage.setApsAlert(message.getNotificationMessage());
		apnsMessage.setApsBadge(0);

		try {

			// A JSONException from building the payload is swallowed, so nothing is published and
			// no listener is called.
			apnsMessage.put("data", message.buildMessage());

			PnMessage pnMessage = new PnMessage(apnsMessage);
			// The notification goes to the friend's channel, derived from the conversation id and
			// the current user, and is marked to be copied to the conversation channel afterwards.
			pnMessage.publish(pubnub, getFriendIdFromChannelName(mContext, message.conversationId), new BBNotifyPublishCallback(pubnub, pnMessage, message, true));

		} catch (JSONException e) {
		} catch (PubnubException pe) {
			RemoteLogger.v(BBSignalMessageHandler.class.getSimpleName(), "Failed to send message: "+ String.valueOf(pe.getPubnubError().errorCode) + ", " + pe.getPubnubError().getErrorString());
		}
	}

	public void sendMessageForV0(Pubnub pubnub, BBSignalMessage message) {

		PnApnsMessage apnsMessage = new PnApnsMessage();
		apnsMessage.setApsAlert(message.getNotificationMessage());
		apnsMessage.setApsBadge(0);
		apnsMessage.setApsSound("push_alert.wav");

		// Unlike version 1, a failure to build the payload is ignored and the message is still
		// published, without data.
		JSONObject jsonObj;
		try {
			jsonObj = message.buildMessageForV0();
			apnsMessage.put("data", jsonObj);
		} catch (JSONException e) {
		}

		PnMessage pnMessage = new PnMessage(apnsMessage);
		try {
			pnMessage.publish(pubnub, getFriendIdFromChannelName(mContext, message.conversationId), new BBNotifyPublishCallback(pubnub, pnMessage, message, false));
		} catch (PubnubException e) {
			// Other error codes are dropped without output, and no listener is told of the
			// failure.
			switch(e.getPubnubError().errorCode) {
			case 132:
				System.out.println("Channel name not set");
				break;
			case 133:
				System.out.println("Pubnub object not set");
				break;
			}
		}
	}

	private Callback mSyncTimeCallback = new Callback() {

		@Override
		public void successCallback(String channel, Object response) {
			RemoteLogger.v(TAG, "Got sync time message! channel = " + channel + ", message = " + response);

			// The response text loses its first character and its last two before parsing.
			// Example: a stripped value of 1500000000000000 divided by 1,000,000 gives 1500000000
			// s; with a local time of 1499999990 s the stored difference is +10. Subscriptions and
			// the ready broadcast happen only after a value parses, so a bad time response leaves
			// every channel unsubscribed.
			if(response != null && response.toString().length() > 2) {
				String realSeverTimeString = response.toString().substring(1, response.toString().length()-2);
				try {
					long serverTimeInSec = Long.parseLong(realSeverTimeString) / 1000000;
					long localTimeInSec = ((new Date()).getTime())/1000;
					BBChatSetting.getInstance(mContext).setTimeDiffInSec(serverTimeInSec - localTimeInSec);
					RemoteLogger.d(TAG, String.format("Time successCallback: different timestamp in seconds %d", (serverTimeInSec - localTimeInSec) ));

					subscribeSystemChannel();
		    		broadcaseForPubnubReady();
				} catch(NumberFormatException e) {
					Mint.logEvent(String.format("Invalid long value with ServerTime : %s", response.toString()), MintLogLevel.Error);
				}

			}
		}

		@Override
		public void errorCallback(String channel, PubnubError error) {
			if (error != null) {
				RemoteLogger.d(TAG, "Time errorCallback:" + error.toString());
			}
		}
	};

	/**
	 * Returns true when a client already exists, or after a new client is configured and the
	 * connectivity receiver registered. Unregistering first keeps the receiver from being
	 * registered twice. The client field stays set even if registration throws.
	 */
	private boolean initPubnub() {
		boolean result = false;

		synchronized(this) {
			if(mPubnub == null) {
				RemoteLogger.i(TAG, "***** PubNub initialized *****");
				mPubnub = new Pubnub(BBConst.PUB_ID, BBConst.SUB_ID, BBConst.PUB_SSL.booleanValue());
				mPubnub.setOrigin(BBConst.PUB_ORIGIN);
				mPubnub.setDomain(BBConst.PUB_DOMAIN);
				mPubnub.setCacheBusting(false);
				mPubnub.setResumeOnReconnect(true);

				try {
			        try {
			        	mContext.getApplicationContext().unregisterReceiver(mConnectionChangedReceiver);
			        } catch(Exception e) {
			        }
			        mContext.getApplicationContext().registerReceiver(mConnectionChangedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			        result = true;

				} catch(Throwable e) {
					e.printStackTrace();
					result = false;
				}
			} else {
				result = true;
			}
		}

		return result;
	}

	private String getSystemChannelName() {
		String channelName = BBApp.getCurrentUserId(mContext);
		return channelName;
	}

	/**
	 * Subscribes each channel in turn with the same callback; the result for each channel is
	 * discarded.
	 */
	public void subscribe(ArrayList<String> channelList, Callback callback) {
		Assert.assertTrue(channelList != null);
		for(String channel : channelList) {
			subscribe(channel, callback);
		}
	}

	protected void broadcaseForPubnubReady() {
		Intent intent = new Intent("BROADCAST_PUBNUB_READY");
		mContext.sendBroadcast(intent);
	}

	/**
	 * Returns true when the channel is already connected or the subscribe request was made, and
	 * false when there is no client or PubNub rejects the request.
	 */
	public boolean subscribe(String channelName, Callback callback) {
		boolean result = false;
		Assert.assertFalse(Utils.isNullOrEmpty(channelName));
		synchronized (this) {
			if(mPubnub != null) {
				if(mPubnubChannels.containsKey(channelName)) {
					result = true;
				} else {
					try {
						mPubnub.subscribe(channelName, callback);
						result = true;
					} catch (PubnubException e) {
						e.printStackTrace();
						result = false;
					}
				}
			}
		}

		return result;
	}

	/**
	 * The channel is removed from the map here instead of waiting for disconnectCallback.
	 */
	public void unsubscribe(String channelName) {
		synchronized (this) {
			if(mPubnub != null) {
				mPubnub.unsubscribe(channelName);
				mPubnubChannels.remove(channelName);
			}
		}
	}

	public void unsubscribeAll() {
		synchronized (this) {
			if(mPubnub != null) {
				mPubnub.unsubscribeAllChannels();
				mPubnubChannels.clear();
			}

		}
	}
}
