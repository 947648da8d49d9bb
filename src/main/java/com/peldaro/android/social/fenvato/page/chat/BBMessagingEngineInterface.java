/*
 * Declares the operations a chat messaging engine offers: handling incoming signal messages,
 * listing, pinning, muting and deleting conversations, fetching messages, sending text, audio,
 * file, video or prebuilt messages, and copying, recalling, forwarding or translating a message.
 * Results come back through the nested listener interfaces rather than return values. Each
 * listener also declares String constants whose values repeat its callback method names.
 */
package com.peldaro.android.social.fenvato.page.chat;

import com.peldaro.android.social.fenvato.model.chat.BBConversation;
import com.peldaro.android.social.fenvato.model.signal.chat.BBChatSignalMessage;

import java.util.ArrayList;
import java.util.List;

public interface BBMessagingEngineInterface {
	/**
	 * Used by operations that report only success or an Error, such as copy, recall and translate.
	 */
	public interface OnChatEngineGenericResultListener {
		String onSuccess = "onSuccess";
		String onFailure = "onFailure";
		
		void onSuccess();
		void onFailure(Error error);
	}
	
	public interface OnConversationFetchListener {
		String onFailure = "onFailure"; 
		
		void onSuccess(ArrayList<BBConversation> conversationList);
		void onFailure(Error error);
	}
	
	/**
	 * The deletion callbacks carry no Error, unlike the other failure callbacks here.
	 */
	public interface OnConversationDeletionListener {
		String onStarted = "onStarted";
		String onSuccess = "onSuccess";
		String onFailure = "onFailure";
		
		void onStarted();
		void onSuccess();
		void onFailure();
	}

	public interface OnChatMessageFetchListener {
		String onFailure = "onFailure";
		
		/**
		 * The fetchType given to getChatMessages comes back here, so one listener can tell fetch
		 * kinds apart.
		 */
		void onSuccess(int fetchType, List<BBChatSignalMessage> cMessageList);
		void onFailure(Error error);
	}

	public interface OnMessageSendResultListener {
		String onMessageCreated = "onMessageCreated";
		String onMessagePublishStarted = "onMessagePublishStarted";
		String onFailure = "onFailure";
		
		void onMessageCreated(BBChatSignalMessage message);
		void onMessagePublishStarted(BBChatSignalMessage message);
		void onFailure(Error error);
	}
	
	public abstract boolean processIncomingMessage(BBChatSignalMessage message);
	public abstract void makeStickyOnTopConversation(String conversationId, boolean isSticky);
	
	/**
	 * This takes a send listener as well as a fetch listener, so fetching messages can lead to
	 * send callbacks.
	 */
	public abstract void getChatMessages(String conversationId, long timestamp, int fetchType, 
			OnChatMessageFetchListener cListener, OnMessageSendResultListener sListener);
	public abstract void getConversationsList(OnConversationFetchListener listener);
	
	public abstract void sendTextMessage(String conversationId, String text,
			OnMessageSendResultListener listener);
	public abstract void sendAudioMessage(String conversationId, String fileUrl,
			OnMessageSendResultListener listener);
	public abstract void sendFileMessage(String conversationId, String fileUrl,
			OnMessageSendResultListener listener);
	public abstract void sendVideoMessage(String conversationId, String fileUrl,
			OnMessageSendResultListener listener);
	public abstract void sendBBMessage(BBChatSignalMessage message,
			OnMessageSendResultListener listener);
	/**
	 * The boolean return comes in addition to the listener callbacks.
	 */
	public abstract boolean deleteConversation(String conversationId,
			OnConversationDeletionListener listener);
	public abstract void muteConversationNotification(String conversationId);
	/**
	 * Copy and forward name the message by its int rid, while recall takes the whole message
	 * object.
	 */
	public abstract void copyMessageToClipboard(int rid, OnChatEngineGenericResultListener listener);
	public abstract void recallMessage(BBChatSignalMessage message, OnChatEngineGenericResultListener listener);
	public abstract void forwardMessageTo(int rid, String bid, OnMessageSendResultListener listener);
	public abstract void translateMessage(String messageContent, OnChatEngineGenericResultListener listener);
}
