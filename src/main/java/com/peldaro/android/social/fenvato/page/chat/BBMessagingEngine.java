package com.peldaro.android.social.fenvato.page.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.peldaro.android.social.fenvato.BBApp;
import com.peldaro.android.social.fenvato.BBAppResources;
import com.peldaro.android.social.fenvato.common.BBConst;
import com.peldaro.android.social.fenvato.common.BBUtils;
import com.peldaro.android.social.fenvato.database.BBDatabase;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.chat.BBChatBackground;
import com.peldaro.android.social.fenvato.model.chat.BBConversation;
import com.peldaro.android.social.fenvato.model.signal.BBSignalMessage;
import com.peldaro.android.social.fenvato.model.signal.OnMessageListener;
import com.peldaro.android.social.fenvato.model.signal.chat.BBAudioChatMessage;
import com.peldaro.android.social.fenvato.model.signal.chat.BBChatMessageStatus;
import com.peldaro.android.social.fenvato.model.signal.chat.BBChatSignalMessage;
import com.peldaro.android.social.fenvato.model.signal.chat.BBChatSignalType;
import com.peldaro.android.social.fenvato.model.signal.chat.BBFileChatMessage;
import com.peldaro.android.social.fenvato.model.signal.chat.BBTextChatMessage;
import com.peldaro.android.social.fenvato.page.chat.video.BBChatVideoUtils;
import com.peldaro.android.social.fenvato.signal.BBSignalMessageHandler;
import com.peldaro.android.util.Utils;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coordinates sending, receiving, storing and history sync of chat messages. All callbacks reach
 * the UI through mContext cast to an Activity.
 */
public class BBMessagingEngine {
	
	protected static final int RETRY_COUNT_PER_MESSAGE = 3;
	
	/**
	 * singleton instance
	 */
	private static BBMessagingEngine instance = null;
	
	/**
	 * returns an instance of BBMessagingEngine. If this function is called
	 * first time, instance will be created by context parameter.
	 * Otherwise, returning instance only.
	 * @param context
	 */
	public static BBMessagingEngine getInstance(Context context) {
		// The first caller's context is kept. Later calls replace it only with an Activity, so
		// mContext is the last Activity passed in. Every "(Activity) mContext" cast below depends
		// on this.
		if(instance == null) {
			instance = new BBMessagingEngine(context);
		} 
		
		if (context instanceof Activity) {
			instance.setContext(context);
		}
		return instance;
	}

	/**
	 * context
	 */
	public Context mContext;

	/**
	 * access context
	 * @param ctx
	 */
	private BBMessagingEngine(Context ctx) {
		mContext = ctx;
		
		// Old audio files are cleared once, when the singleton is created.
		removeOldAudioFiles();
	}
	
	/**
	 * set Context
	 * @param context
	 */
	public void setContext(Context context) {
		this.mContext = context;
	}

	/**
	 * process the incoming message. Store it into database and notify UI if
	 * needed
	 * @param msg
	 */
	public boolean processIncomingMessage(BBChatSignalMessage msg) {
		// Received files start as delivering with an empty local path, because their content is
		// fetched later. Every other type is delivered on arrival.
		msg.isUpdated = true;
		msg.deliveredTime = BBSignalMessage.getCurrentTimestamp(mContext);
		if(msg instanceof BBFileChatMessage) {
			((BBFileChatMessage)msg).localUrl = ""; // the message is received from other side, it is empty
			msg.status = BBChatMessageStatus.BBStatusDelievering;
		} else {
			msg.status = BBChatMessageStatus.BBStatusDelivered;
		}
		
		// check if the message is starting of the message call
		String textMsg = msg.getNotificationMessage();

		// Call control codes are only broadcast and never saved. Only ordinary messages reach the
		// database.
		if(BBChatVideoUtils.isCodeStartCall(textMsg)) { // start call code
			BBChattingUtilities.broadcastChatVideoMessage(mContext, msg);
		} else if (BBChatVideoUtils.isCodeAccess(textMsg, BBApp.getCurrentUserId(mContext))) {
			BBChattingUtilities.broadcastNewMessageCreation(mContext, msg);
		} else if (BBChatVideoUtils.isCodeEndCall(textMsg)) {
			BBChattingUtilities.broadcastNewMessageCreation(mContext, msg);
		} else {
			// A notification is shown only when the message is new.
			if(BBDatabase.getInstance(mContext).saveMessage(msg, true) == BBDatabase.RESULT_NEW_RECORD_CREATED) {
				showNotification(msg);
			}
		}
		return true;
	}
	
	/**
	 * send the message to the server and call the corresponding callback
	 * functions in OnMessageSendResultListener interface
	 * @param pb
	 * @param msg
	 * @param listener
	 */
	protected boolean processOutgoingMessage(final Pubnub pb, final BBChatSignalMessage msg, final BBMessagingEngineInterface.OnMessageSendResultListener listener) {
		
		// add the listener to the message to receive the publish result 
		msg.setMessageListener(new OnMessageListener() {
			@Override
			public void onMessageSent(BBSignalMessage message) {
				((BBChatSignalMessage)message).isUpdated = true;
				((BBChatSignalMessage)message).deliveredTime = BBSignalMessage.getCurrentTimestamp(mContext);
				((BBChatSignalMessage)message).status = BBChatMessageStatus.BBStatusDelivered;
				// Only a message stored before sending has a row (rid) to update; a message sent
				// without storing it, such as a call code, gets none.
				if(((BBChatSignalMessage)message).rid > 0) {
					BBDatabase.getInstance(mContext).saveMessage((BBChatSignalMessage)message, true);
				}
			}

			@Override
			public void onMessageFailed(final BBSignalMessage message, String error) {
				// retryCount 0, 1 and 2 each allow one more attempt, so a message is published at
				// most 4 times. After that it is stored as not delivered.
				if(((BBChatSignalMessage)message).retryCount < RETRY_COUNT_PER_MESSAGE) { // resending quota is not over
					// re-sending message
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Each retry waits one second on its own thread. The count is
								// raised before republishing, and processOutgoingMessage sets a
								// fresh listener on the message each time.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							((BBChatSignalMessage)message).retryCount += 1;
							processOutgoingMessage(pb, (BBChatSignalMessage)message, listener);
						}
					}).start();
				} else {
					// quota is over
					((BBChatSignalMessage)message).isUpdated = true;
					((BBChatSignalMessage)message).status = BBChatMessageStatus.BBStatusNotDelivered;
					if(((BBChatSignalMessage)message).rid > 0) {
						BBDatabase.getInstance(mContext).saveMessage((BBChatSignalMessage)message, true);
					}
				}
				
			}
			
		});
		
		// publish the message
		BBSignalMessageHandler.getInstance(mContext).sendMessage(pb, msg);
		// if needed, call the callback listener
		callOnUiThread((Activity)mContext, listener, "onMessagePublishStarted", BBChatSignalMessage.class, msg);
		
		return true;
	}
	
	/**
	 * show the notification for the message
	 * @param msg
	 */
	private void showNotification(BBChatSignalMessage msg) {
		// A notification needs an unmuted conversation and a version inside the supported range.
		// It is shown only while the chat screen is not visible.
		if(msg != null && 
				!isMutedConversation(msg.conversationId) && 
				msg.version >= BBConst.PUB_MESSAGE_VERSION_0 && 
				msg.version <= BBConst.PUB_MESSAGE_VERSION) {
			if(!BBApp.isScreenVisible(BBChatActivity.class.getCanonicalName())) {
				// if chatting page is not shown, create a message notification
				BBChattingUtilities.showMessageNotification(mContext, msg.fromUserId, msg.conversationId, msg.getNotificationMessage());
			}
		}
	}
	
	/**
	 * fetch the conversation list
	 * @param listener
	 */
	public void getConversationsList(final BBMessagingEngineInterface.OnConversationFetchListener listener) {
		// create new thread for fetching operation
		new Thread(new Runnable() {
			@Override
			public void run() {
				BBDatabase helper = BBDatabase.getInstance(mContext);
				if(helper != null) {
					final ArrayList<BBConversation> list = helper.getRecentConversation();
					((Activity) mContext).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							listener.onSuccess(list);
						}
					});
				} else {
					callOnUiThread((Activity) mContext, listener, "onFailure", Error.class, new Error("Unable to access database"));
				}
			}
		}).start();
		
	}
	
	/**
	 * get chat messages
	 * @param conversationId
	 * @param lastMessageCreatedTime
	 * @param numberOfMessages
	 * @param fetchListener
	 * @param sendListener
	 */
	public synchronized void getChatMessages(final String conversationId,
			final long lastMessageCreatedTime,
			final int numberOfMessages,
			final BBMessagingEngineInterface.OnChatMessageFetchListener fetchListener,
			final BBMessagingEngineInterface.OnMessageSendResultListener sendListener) {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				final ArrayList<BBChatSignalMessage> chatMsgs = new ArrayList<BBChatSignalMessage>();
				final int remainCount = BBDatabase.getInstance(mContext).
						getChatMessages(conversationId, 
								lastMessageCreatedTime, 
								numberOfMessages, 
								chatMsgs);
				// ensure that messages are downloaded already
				for(int i = 0; i < chatMsgs.size(); ++i) {
					BBChatSignalMessage msg = chatMsgs.get(i);
					Assert.assertTrue(msg != null);
					// Every non-text message is treated as a file message. An empty remote url
					// means the local file still needs uploading; a missing local file means it
					// still needs downloading.
					if(!(msg instanceof BBTextChatMessage)) {
						final BBFileChatMessage attach = (BBFileChatMessage)msg;
						
						if(Utils.isNullOrEmpty(attach.url)) {
							// local file is not UPLOADED YET
							attach.status = BBChatMessageStatus.BBStatusDelievering;
							BBDatabase.getInstance(mContext).saveMessage(attach, true);
							BBMessageAttachManager.getInstance(mContext).uploadAttach(attach,
									new BBMessageAttachManager.UploadResultListener() {
										
										@Override
										public void onSuccess(BBFileChatMessage attach) {
											attach.isUpdated = true;
											BBDatabase.getInstance(mContext).saveMessage(attach, true);
											// uploading is done, sending out message to peer
											processOutgoingMessage(BBSignalMessageHandler.getInstance(mContext).getPubnubInstance(), attach, sendListener);
										}

										@Override
										public void onFailure(BBFileChatMessage attach) {
											attach.status = BBChatMessageStatus.BBStatusNotDelivered;
											attach.isUpdated = true;
											BBDatabase.getInstance(mContext).saveMessage(attach, true);
											callOnUiThread((Activity)mContext, sendListener, "onFailure", Error.class, new Error("Unable to upload file"));
										}
									});
						} else if(!attach.existsLocalFile()) {
							// file is not downloaded yet
							attach.status = BBChatMessageStatus.BBStatusDelievering;
							BBDatabase.getInstance(mContext).saveMessage(attach, true);
							// Each download starts with its retry count at zero.
							attach.retryCount = 0;
							BBMessageAttachManager.getInstance(mContext).
									downloadAttach(attach, 
											new BBMessageAttachManager.DownloadResultListener() {
												
												@Override
												public void onSuccess(BBFileChatMessage attach) {
													attach.isUpdated = true;
													attach.status = BBChatMessageStatus.BBStatusDelivered;
													BBDatabase.getInstance(mContext).saveMessage(attach, true);
												}

												@Override
												public void onFailure(BBFileChatMessage attach) {
													// A download failure changes the status only in
													// memory; it is not saved.
													attach.status = BBChatMessageStatus.BBStatusNotDelivered;
												}
									});
						}
					}
				} // end messages for loop
				
				// call UI thread
				((Activity)mContext).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The list is handed over at once; the uploads and downloads started above
						// finish later.
						fetchListener.onSuccess(remainCount, chatMsgs);
					}
				});
				
				
			}
		}).start();
		
	}
	
	/**
	 * check the audio files which are out of date period and delete them
	 */
	private void removeOldAudioFiles() {
		File dirFile = new File(BBAppResources.getInstance(mContext).getAudioDirectoryPath());
		for(File childFile : dirFile.listFiles()) {
			long diff = new Date().getTime() - childFile.lastModified();
			// Integer division counts whole days: 86,400,000 ms per day fits in an int. A file 14
			// days and 23 hours old gives 14 and is kept.
			if(diff / (1000 * 60 * 60 * 24) >= 15) { // 15 days
				childFile.delete();
			}
		}
	}
	
	/**
	 * mutes notifications for the conversation
	 * @param conversationId
	 * @param mutedValue
	 */
	public void muteConversationNotification(String conversationId, boolean mutedValue) {
		BBDatabase.getInstance(mContext).muteNotification(conversationId, mutedValue);
	}

	/**
	 * check if the conversation is muted or not
	 * @param conversationId
	 */
	public boolean isMutedConversation(String conversationId) {
		return BBDatabase.getInstance(mContext).isMutedConversation(conversationId);
	}
	
	/**
	 * set the conversation background
	 * @param conversationId
	 * @param background
	 */
	public void setConversationBackground(String conversationId, BBChatBackground background) {
		// A null background stores a null image url.
		BBDatabase.getInstance(mContext).setConversationBackground(conversationId, background != null ? background.localImageUrl : null);
	}
	
	/**
	 * get the conversation background
	 * @param conversationId
	 */
	public BBChatBackground getConversationBackground(String conversationId) {
		String url = BBDatabase.getInstance(mContext).getConversationBackground(conversationId);
		// A BBChatBackground is always returned, even when no url is stored.
		return new BBChatBackground(url);
	}
	
	/**
	 * make the conversation sticky on top
	 * @param conversationId
	 * @param value
	 */
	public void makeStickyOnTopConversation(String conversationId, boolean value) {
		BBDatabase.getInstance(mContext).setStickyValueFor(conversationId, value);
	}
	
	/**
	 * Determine the conversation is sticky message or not
	 * @param conversationId
	 */
	public boolean isStickyConversation(String conversationId) {
		return BBDatabase.getInstance(mContext).isStickyMessage(conversationId);
	}
	
	/**
	 * translate the message to another language
	 * @param messageId
	 * @param listener
	 */
	public void translateMessage(String messageId, final BBMessagingEngineInterface.OnChatEngineGenericResultListener listener) {
		// TODO: code here
	}
		
	/**
	 * resending the message: resets its retry count and status, then publishes it to the server again.
	 * @param msg
	 * @param listener
	 */
	public void resendMessage(final BBChatSignalMessage msg, final BBMessagingEngineInterface.OnMessageSendResultListener listener) {
		if(msg == null) {
			// the engine cannot re-send an empty message
			return;
		}
		
		// Resetting the count gives a manual resend the full retry quota again.
		msg.retryCount = 0;
		msg.isUpdated = true;
		msg.status = BBChatMessageStatus.BBStatusDelievering;
		BBDatabase.getInstance(mContext).saveMessage(msg, true);
		
		processOutgoingMessage(BBSignalMessageHandler.getInstance(mContext).getPubnubInstance(),
				msg, listener);
	}
	
	/**
	 * call the listener on the UI thread
	 * @param activity
	 * @param listener
	 * @param methodName
	 * @param paramType
	 * @param param
	 */
	public void callOnUiThread(Activity activity, final Object listener, final String methodName, final Class paramType, final Object param) {
		// A missing activity, listener or method name makes the call a no-op.
		if(activity == null 
				|| listener == null
				|| methodName == null) {
			return;
		}
		
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// void.class means the method takes no parameter
					if(paramType == void.class) {
						Method listeningMethod = listener.getClass().getMethod(methodName);
						listeningMethod.invoke(listener);
					} else {
						Method listeningMethod = listener.getClass().getMethod(methodName, paramType);
						listeningMethod.invoke(listener, param);
					}
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		});
		
	}

	/**
	 * send the text message to other user.
	 * @param conversationId
	 * @param msg
	 * @param listener
	 */
	public void sendTextMessage(final String conversationId, final String msg, 
			final BBMessagingEngineInterface.OnMessageSendResultListener listener) {
		// in the new thread, create the message, then insert into DB. If the message is created successfully,
		// publish the message to the server. Otherwise, call the failure callback interface
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Local time is shifted by the stored server offset. An offset of 5 s gives now +
				// 5000 ms. The 1000L keeps the product a long.
				final long timeStamp = new Date().getTime() + 
						BBChatSetting.getInstance(mContext).getTimeDiffInSec() * 1000L;
				final BBTextChatMessage newMessage = new BBTextChatMessage(mContext);
				newMessage.message = msg;
				newMessage.fromUserId = BBUserItem.getCurrentUserName(mContext);
				newMessage.isSend = true;
				newMessage.createdTime = timeStamp;
				newMessage.status = BBChatMessageStatus.BBStatusDelievering;
				newMessage.conversationId = conversationId;
				newMessage.deliveredTime = timeStamp;
				
				try {
					// The message is announced to the UI only after the local insert succeeds, and
					// it is published after that.
					if(BBDatabase.getInstance(mContext).createMessage(newMessage, false) == BBDatabase.RESULT_NEW_RECORD_CREATED) {
						callOnUiThread((Activity) mContext, listener, "onMessageCreated", BBChatSignalMessage.class, newMessage);
						// message is inserted into local, send out message via pubnub
						processOutgoingMessage(BBSignalMessageHandler.getInstance(mContext).getPubnubInstance(), newMessage, listener);
					} else {
						callOnUiThread((Activity) mContext, listener, "onFailure", Error.class,  new Error("Can't save message into local DB. please try again"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	
	/**
	 * send the text message to other user without storing it in the local DB.
	 * @param conversationId
	 * @param msg
	 * @param listener
	 */
	public void sendTextMessageNonSaveDB(final String conversationId, final String msg, 
			final BBMessagingEngineInterface.OnMessageSendResultListener listener) {
		// in the new thread, create the message and publish it to the server
		new Thread(new Runnable() {
			@Override
			public void run() {
				final long timeStamp = new Date().getTime() + 
						BBChatSetting.getInstance(mContext).getTimeDiffInSec() * 1000L;
				final BBTextChatMessage newMessage = new BBTextChatMessage(mContext);
				newMessage.message = msg;
				newMessage.fromUserId = BBUserItem.getCurrentUserName(mContext);
				newMessage.isSend = true;
				newMessage.createdTime = timeStamp;
				// This message is never stored, so it is marked delivered right away.
				newMessage.status = BBChatMessageStatus.BBStatusDelivered;
				newMessage.conversationId = conversationId;
				newMessage.deliveredTime = timeStamp;
				
				try {
					processOutgoingMessage(BBSignalMessageHandler.getInstance(mContext).getPubnubInstance(), newMessage, listener);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Sending the voice of current user to the conversation <code>conversationId</code>
	 * @param conversationId
	 * @param audioHandle
	 * @param listener
	 */
	public void sendAudioMessage(final String conversationId, final String audioHandle, 
			final BBMessagingEngineInterface.OnMessageSendResultListener listener) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final BBAudioChatMessage newMessage = new BBAudioChatMessage(mContext);
				final long timeStamp = new Date().getTime() + 
						BBChatSetting.getInstance(mContext).getTimeDiffInSec() * 1000L;
				newMessage.url = "";
				newMessage.localUrl = audioHandle;
				newMessage.fromUserId = BBUserItem.getCurrentUserName(mContext);
				newMessage.createdTime = timeStamp;
				newMessage.isSend = true;
				newMessage.status = BBChatMessageStatus.BBStatusDelievering;
				newMessage.conversationId = conversationId;
				newMessage.deliveredTime = timeStamp;
				newMessage.duration = BBUtils.getInstance(mContext).getDurationFromAudioFile(newMessage.localUrl);
				
				try {
					// The audio message must be stored before uploading. Both an insert failure
					// and a JSON error report onFailure and stop. onMessageCreated shows it; a
					// new-message broadcast would reload the chat, which uploads it again.
					if(BBDatabase.getInstance(mContext).createMessage(newMessage, false) != BBDatabase.RESULT_NEW_RECORD_CREATED) {
						callOnUiThread((Activity) mContext, listener, "onFailure", Error.class, new Error("Can't save message into local DB. please try again"));
						return;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					callOnUiThread((Activity) mContext, listener, "onFailure", Error.class, new Error("Can't save message into local DB. please try again"));
					return;
				}
				
				callOnUiThread((Activity) mContext, listener, "onMessageCreated", BBChatSignalMessage.class, newMessage);
				
				BBMessageAttachManager.getInstance(mContext).
					uploadAttach(newMessage, new BBMessageAttachManager.UploadResultListener() {
					
					@Override
					public void onSuccess(BBFileChatMessage message) {
						// if upload is succeed, send the message to user via pubnub
						message.isUpdated = true;
						BBDatabase.getInstance(mContext).saveMessage(message, false);
						
						processOutgoingMessage(BBSignalMessageHandler.
								getInstance(mContext).getPubnubInstance(), 
								message, listener);
					}

					@Override
					public void onFailure(BBFileChatMessage message) {
						// upload is failed, does not care the message for now.
						message.isUpdated = true;
						message.status = BBChatMessageStatus.BBStatusNotDelivered;
						BBDatabase.getInstance(mContext).saveMessage(message, true);
						
						if(listener != null) {
							// This call is not posted to the UI thread; it runs on the upload
							// callback's thread with a null error.
							listener.onFailure(null);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * send the video to another user.
	 * @param conversationId
	 * @param videoHandle
	 * @param listener
	 */
	public void sendVideoMessage(String conversationId,
			String videoHandle,
			BBMessagingEngineInterface.OnMessageSendResultListener listener) {
		// TODO: insert code here
		
	}

	/**
	 * send the file to another user.
	 * @param conversationId
	 * @param fileHandle
	 * @param listener
	 */
	public void sendFileMessage(String conversationId,
			String fileHandle,
			BBMessagingEngineInterface.OnMessageSendResultListener listener) {
		// TODO: insert code here
		
	}

	/**
	 * recall the message which is sent to other user
	 * @param message
	 * @param listener
	 */
	public void recallMessage(BBChatSignalMessage message, BBMessagingEngineInterface.OnChatEngineGenericResultListener listener) {
		//TODO: insert code here
		
	}
	
	/**
	 * copy the message content to clipboard
	 * @param messageId
	 * @param listener
	 */
	public void copyMessageToClipboard(int messageId, BBMessagingEngineInterface.OnChatEngineGenericResultListener listener) {
		copyMessageToClipboard(
				BBDatabase.getInstance(mContext).getMessageByRid(messageId), listener);
	}
	
	/**
	 * copy the message content to clipboard
	 * @param message
	 * @param listener
	 */
	public void copyMessageToClipboard(BBChatSignalMessage message, BBMessagingEngineInterface.OnChatEngineGenericResultListener listener) {
		// Only text is copied. Audio and image do nothing, but onSuccess is still reported.
		if(message.chatType == BBChatSignalType.BBSignalChatText) {
			// message is text type
			BBUtils.getInstance(mContext).copyToClipboard(mContext, message.getContentMessage());
		} else if(message.chatType == BBChatSignalType.BBSignalChatAudio) {
			// message is audio type
		} else if(message.chatType == BBChatSignalType.BBSignalChatImage) {
			// message is image type
		}
		callOnUiThread((Activity) mContext, listener, "onSuccess", void.class, null);
	}
	
	/**
	 * forward the message to user
	 * @param messageId
	 * @param forwardingUserId
	 * @param listener
	 */
	public void forwardMessageTo(int messageId, String forwardingUserId, BBMessagingEngineInterface.OnMessageSendResultListener listener) {
		BBChatSignalMessage message = BBDatabase.getInstance(mContext).getMessageByRid(messageId);
		forwardMessageTo(message, forwardingUserId, listener);
	}

	/**
	 * forward the message to user
	 * @param message
	 * @param forwardingUserId
	 * @param listener
	 */
	public void forwardMessageTo(BBChatSignalMessage message, String forwardingUserId, BBMessagingEngineInterface.OnMessageSendResultListener listener) {
		// Only text is forwarded. Any other type returns without calling the listener.
		if(message.chatType == BBChatSignalType.BBSignalChatText) {
			// message is text type
			sendTextMessage(forwardingUserId, ((BBTextChatMessage)message).message, listener);
		} else if(message.chatType == BBChatSignalType.BBSignalChatAudio) {
			// message is audio type
			
		} else if(message.chatType == BBChatSignalType.BBSignalChatImage) {
			// message is image type
		}
	}
	
	/**
	 * Deleting all messages of the conversation <code>conversationId</code>
	 * @param conversationId
	 * @param listener
	 */
	public boolean deleteConversation(String conversationId, final BBMessagingEngineInterface.OnConversationDeletionListener listener) {
		new AsyncTask<String, Void, Void>() {

			@Override
			protected void onPreExecute() {
				// onPreExecute already runs on the UI thread; callOnUiThread posts the call once
				// more.
				callOnUiThread((Activity)mContext, listener, "onStarted", void.class, null);
			}
			
			@Override
			protected Void doInBackground(String... params) {
				// delete the conversation with params[0]
				final BBDatabase dbHandler = BBDatabase.getInstance(mContext);
				dbHandler.deleteUserMessages(params[0]);
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				callOnUiThread((Activity)mContext, listener, "onSuccess", void.class, null);
			}
			
			
		}.execute(conversationId);
		// Deletion runs asynchronously, so this always returns false. The outcome arrives through
		// the listener.
		return false;
	}
	
	/**
	 * synchronization the chatting history of the conversation <code>conversationId</code>.
	 * @param conversationId
	 * @param listener callback interface
	 */
	public void syncChatHistoryWith(final String conversationId, 
			final BBMessagingEngineInterface.OnChatEngineGenericResultListener listener) {
		// V1 runs whether V0 succeeds or fails. A V0 failure is never passed to the caller.
		syncChatHistoryWithV0(conversationId, new BBMessagingEngineInterface.OnChatEngineGenericResultListener() {
			
			@Override
			public void onSuccess() {
				syncChatHistoryWithV1(conversationId, listener);
			}
			
			@Override
			public void onFailure(Error error) {
				syncChatHistoryWithV1(conversationId, listener);
			}
		});
	}
	
	/**
	 * synchronization the chatting history of the conversation <code>conversationId</code>.
	 * @param conversationId
	 * @param listener callback interface
	 */
	public void syncChatHistoryWithV1(String conversationId, 
			final BBMessagingEngineInterface.OnChatEngineGenericResultListener listener) {
		// pulling history for the conversation channel
		final String myId = conversationId;

		// V1 pulls the conversation channel itself, resuming from its stored fetch time.
		long start = BBDatabase.getInstance(mContext).getLastFetchTimeForChannel(myId);
		
		pullHistoryForChannel(myId, start, new BBMessagingEngineInterface.OnChatEngineGenericResultListener() {
			
			@Override
			public void onSuccess() {
				callOnUiThread((Activity)mContext, listener, "onSuccess", void.class, null);
			}
			
			@Override
			public void onFailure(Error error) {
				callOnUiThread((Activity)mContext, listener, "onFailure", Error.class, error);
			}
		});
	}
	
	/**
	 * synchronization the chatting history of the conversation <code>conversationId</code>.
	 * @param conversationId
	 * @param listener callback interface
	 */
	public void syncChatHistoryWithV0(String conversationId, 
			final BBMessagingEngineInterface.OnChatEngineGenericResultListener listener) {
		// pulling history for current user
		final String myId = BBUserItem.getCurrentUserName(mContext);
		final String friendId = BBSignalMessageHandler.getFriendIdFromChannelName(mContext, conversationId);
		long start = BBDatabase.getInstance(mContext).getLastFetchTimeForChannel(myId);
		
		// The current user's channel is pulled first. The friend's channel is pulled only if that
		// succeeds.
		pullHistoryForChannel(myId, start, new BBMessagingEngineInterface.OnChatEngineGenericResultListener() {
			
			@Override
			public void onSuccess() {
				long start = BBDatabase.getInstance(mContext).getLastFetchTimeForChannel(friendId);
				pullHistoryForChannel(friendId, start, new BBMessagingEngineInterface.OnChatEngineGenericResultListener() {
					
					@Override
					public void onSuccess() {
						callOnUiThread((Activity)mContext, listener, "onSuccess", void.class, null);
					}
					
					@Override
					public void onFailure(Error error) {
						callOnUiThread((Activity)mContext, listener, "onFailure", Error.class, error);
					}
				});
			}
			
			@Override
			public void onFailure(Error error) {
				callOnUiThread((Activity)mContext, listener, "onFailure", Error.class, error);
			}
		});
	}
	
	/**
	 * this function pulls the data from server.
	 * @param channelName
	 * @param start
	 * @param listener
	 */
	private void pullHistoryForChannel(final String channelName,
			long start,
			final BBMessagingEngineInterface.OnChatEngineGenericResultListener listener) {
		// An empty channel name returns without calling the listener. A sync chain waiting on it
		// then never completes.
		if(Utils.isNullOrEmpty(channelName)) {
			// the channelName is invalid
			return;
		}
		
		// callback function
		Callback incomingCallback = new Callback() {
			@Override
			public void successCallback(String channel, Object message) {
				if(!(message instanceof JSONArray)) {
					if(listener != null) {
						listener.onFailure(null);
					}
					return;
				}
				final long minim, maxim;
				JSONArray msgList;
				try {
					// A history reply is read as [messages, first timetoken, last timetoken]. Any
					// other shape fails the whole pull.
					msgList = ((JSONArray)message).getJSONArray(0);
					minim = ((JSONArray)message).getLong(1);
					maxim = ((JSONArray)message).getLong(2);
				} catch (JSONException e1) {
					e1.printStackTrace();
					if(listener != null) {
						listener.onFailure(null);
					}
					return;
				}
				
				final String myId = BBUserItem.getCurrentUserName(mContext);
				final BBDatabase dbHelper = BBDatabase.getInstance(mContext);
				// saving data into db
				for(int i = 0; i < msgList.length(); ++i) {
					JSONObject obj;
					try {
						// Each entry must hold pn_apns.data. A bad entry calls onFailure, but the
						// loop goes on and paging still continues, so the same listener may later
						// receive onSuccess too.
						obj =  msgList.getJSONObject(i).getJSONObject("pn_apns").getJSONObject("data");
						BBChatSignalMessage msg = (BBChatSignalMessage)BBChatSignalMessage.newInstance(mContext, obj);
						if(msg != null) {
							msg.isUpdated = false;
							msg.isSend = msg.fromUserId.equals(myId);
							msg.status = BBChatMessageStatus.BBStatusDelivered;
							
							if(!msg.isSend || myId.equals(msg.fromUserId)) {
								// if the message is sent by myself, it has to come from myself. Otherwise, save all
								dbHelper.saveMessage(msg, false);
							}
						}
					} catch (JSONException e) {
						// failed to parse the obj.
						if(listener != null) {
							listener.onFailure(null);
						}
						e.printStackTrace();
					}
					
				}
				
				// update the last fetch time for this channel
				BBDatabase.getInstance(mContext).updateLastFetchTimeForChannel(channel, maxim);
				
				// Paging stops when a page is empty or its first and last timetokens are equal.
				// Otherwise the next page is requested from maxim, so a long history is read as a
				// chain of calls of at most 100 messages each, and the listener is told only once,
				// at the end.
				if(msgList.length() == 0 || minim == maxim) {
					// no more messages are fetched from this channel
                	if(listener != null) {
                		listener.onSuccess();
                	}
                	
                }else{
                	pullHistoryForChannel(channel, maxim, listener);
                }
			}

			@Override
			public void errorCallback(String channel, PubnubError error) {
				if(listener != null) {
					listener.onFailure(null);
				}
				// Code 110 still reports failure to the listener; it only skips the remote log.
				if(error.errorCode != 110) {
					RemoteLogger.w(this.getClass().getSimpleName() , "Failed to load chatting history.");
				}
			}
		};
		
		// A start of 0 means no fetch time is stored for the channel, so the overload without a
		// start timetoken is used. Both branches ask for pages of 100 with the same flag.
		if(start == 0) {
			BBSignalMessageHandler.getInstance(mContext).getPubnubInstance().
				history(channelName, 
						100, 
						true, 
						incomingCallback);			
		} else {
			BBSignalMessageHandler.getInstance(mContext).getPubnubInstance().
				history(channelName, 
						start, 
						100, 
						true, 
						incomingCallback);
		}
		
	}
	
	/**
	 * stop all downloading process in the queue
	 */
	public void stopEngine() {
		BBMessageAttachManager.getInstance(mContext).stopDownloads();
		if(mReceiverRegistered) {
			mContext.getApplicationContext().unregisterReceiver(mPubnubReadyReceiver);
			mReceiverRegistered = false;
		}
	}
	
	/**
	 * whether mPubnubReadyReceiver is registered
	 */
	private boolean mReceiverRegistered = false;
	
	/**
	 * reset the message status in database
	 */
	public void startEngine() {
		// Messages left in the delivering state are reset first. The receiver is registered once on
		// the application context until stopEngine unregisters it.
		BBDatabase.getInstance(mContext).resetDeliveringStatus();
		if(!mReceiverRegistered) {
			mContext.getApplicationContext().registerReceiver(mPubnubReadyReceiver, new IntentFilter("BROADCAST_PUBNUB_READY"));
			mReceiverRegistered = true;
		}
	}
	
	/**
	 * pubnub is ready now
	 */
	private final BroadcastReceiver mPubnubReadyReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// When PubNub is ready, the current user's channel is pulled from its first page with
			// no listener.
			pullHistoryForChannel(BBApp.getCurrentUserId(mContext), 0, null);
		}
	};
}
