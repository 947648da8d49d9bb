/*
 * Callback contract for SIP events, most of them keyed by the long session id that PortSipSdk.call
 * returns; the PortSipSdk here only keeps the listener passed to setOnPortSIPEvent and calls none
 * of these methods, and its call always returns -1, so no session id ever reaches them.
 */
package com.portsip;

/**
 * Stand-in for the PortSIP SDK (native SIP engine, not available here): the callback interface
 * the SDK reports SIP events through. Only the events the app's listener implements.
 */
public interface OnPortSIPEvent {
	void onRegisterSuccess(String reason, int code);

	void onRegisterFailure(String reason, int code);

	void onInviteIncoming(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo);

	void onInviteTrying(long sessionId);

	void onInviteSessionProgress(long sessionId, String audioCodecs, String videoCodecs, boolean existsEarlyMedia, boolean existsAudio, boolean existsVideo);

	void onInviteRinging(long sessionId, String statusText, int statusCode);

	void onInviteAnswered(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo);

	void onInviteFailure(long sessionId, String reason, int code);

	void onInviteUpdated(long sessionId, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo);

	void onInviteConnected(long sessionId);

	void onInviteBeginingForward(String forwardTo);

	void onInviteClosed(long sessionId);

	void onRemoteHold(long sessionId);

	void onRemoteUnHold(long sessionId, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo);

	void onReceivedRefer(long sessionId, long referId, String to, String from, String referSipMessage);

	void onReferAccepted(long sessionId);

	void onReferRejected(long sessionId, String reason, int code);

	void onTransferTrying(long sessionId);

	void onTransferRinging(long sessionId);

	void onACTVTransferSuccess(long sessionId);

	void onACTVTransferFailure(long sessionId, String reason, int code);

	void onReceivedSignaling(long sessionId, String message);

	void onSendingSignaling(long sessionId, String message);

	void onWaitingVoiceMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount, int newMessageCount, int oldMessageCount);

	void onWaitingFaxMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount, int newMessageCount, int oldMessageCount);

	void onRecvDtmfTone(long sessionId, int tone);

	void onRecvOptions(String optionsMessage);

	void onRecvInfo(String infoMessage);

	void onRecvMessage(long sessionId, String mimeType, String subMimeType, byte[] messageData, int messageDataLength);

	void onRecvOutOfDialogMessage(String fromDisplayName, String from, String toDisplayName, String to, String mimeType, String subMimeType, byte[] messageData, int messageDataLength);

	void onSendMessageSuccess(long sessionId, long messageId);

	void onSendMessageFailure(long sessionId, long messageId, String reason, int code);

	void onSendOutOfDialogMessageSuccess(long messageId, String fromDisplayName, String from, String toDisplayName, String to);

	void onSendOutOfDialogMessageFailure(long messageId, String fromDisplayName, String from, String toDisplayName, String to, String reason, int code);

	void onPlayAudioFileFinished(long sessionId, String fileName);

	void onPlayVideoFileFinished(long sessionId);

	void onReceivedRTPPacket(long sessionId, boolean isAudio, byte[] rtpPacket, int packetSize);

	void onSendingRTPPacket(long sessionId, boolean isAudio, byte[] rtpPacket, int packetSize);

	void onAudioRawCallback(long sessionId, int callbackType, byte[] data, int dataLength, int samplingFreqHz);

	void onVideoRawCallback(long sessionId, int callbackType, int width, int height, byte[] data, int dataLength);

	void onPresenceRecvSubscribe(long subscribeId, String fromDisplayName, String from, String subject);

	void onPresenceOnline(String fromDisplayName, String from, String stateText);

	void onPresenceOffline(String fromDisplayName, String from);
}
