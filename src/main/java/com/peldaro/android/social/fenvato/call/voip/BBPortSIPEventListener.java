/*
 * Implements every PortSIP SDK event callback with an empty body, so a subclass can override just
 * the events it cares about and ignore the rest. BBPortSIPManager subclasses it twice: an internal
 * instance that the SDK calls directly, and the app's own listener, which that internal instance
 * forwards a subset of events to. Any callback the internal instance does not override ends here
 * and does nothing, so overriding it in the app's listener has no effect.
 */
package com.peldaro.android.social.fenvato.call.voip;

import com.portsip.OnPortSIPEvent;

public class BBPortSIPEventListener implements OnPortSIPEvent {
    /**
     * The manager's internal subclass overrides this to set its registered flag, and calls, DTMF
     * and hang-up depend on that flag.
     */
    @Override
    public void onRegisterSuccess(String reason, int code) {

    }

    @Override
    public void onRegisterFailure(String reason, int code) {

    }

    /**
     * The manager's forwarder does not override this, so an incoming call event never reaches the
     * app's listener through it.
     */
    @Override
    public void onInviteIncoming(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo) {

    }

    @Override
    public void onInviteTrying(long sessionId) {

    }

    @Override
    public void onInviteSessionProgress(long sessionId, String audioCodecs, String videoCodecs, boolean existsEarlyMedia, boolean existsAudio, boolean existsVideo) {

    }

    @Override
    public void onInviteRinging(long sessionId, String statusText, int statusCode) {

    }

    /**
     * Forwarded to the app listener together with the codec strings and audio and video flags.
     */
    @Override
    public void onInviteAnswered(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo) {

    }

    @Override
    public void onInviteFailure(long sessionId, String reason, int code) {

    }

    /**
     * The forwarder overrides this with an empty body too, so media renegotiation is dropped on
     * purpose.
     */
    @Override
    public void onInviteUpdated(long sessionId, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo) {

    }

    @Override
    public void onInviteConnected(long sessionId) {

    }

    @Override
    public void onInviteBeginingForward(String forwardTo) {

    }

    /**
     * Forwarded to the app listener; the manager does not clear its current session id here.
     */
    @Override
    public void onInviteClosed(long sessionId) {

    }

    @Override
    public void onRemoteHold(long sessionId) {

    }

    @Override
    public void onRemoteUnHold(long sessionId, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo) {

    }

    /**
     * Refer and transfer callbacks are not forwarded by the manager, so they stop here.
     */
    @Override
    public void onReceivedRefer(long sessionId, long referId, String to, String from, String referSipMessage) {

    }

    @Override
    public void onReferAccepted(long sessionId) {

    }

    @Override
    public void onReferRejected(long sessionId, String reason, int code) {

    }

    @Override
    public void onTransferTrying(long sessionId) {

    }

    @Override
    public void onTransferRinging(long sessionId) {

    }

    @Override
    public void onACTVTransferSuccess(long sessionId) {

    }

    @Override
    public void onACTVTransferFailure(long sessionId, String reason, int code) {

    }

    @Override
    public void onReceivedSignaling(long sessionId, String message) {

    }

    @Override
    public void onSendingSignaling(long sessionId, String message) {

    }

    @Override
    public void onWaitingVoiceMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount, int newMessageCount, int oldMessageCount) {

    }

    @Override
    public void onWaitingFaxMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount, int newMessageCount, int oldMessageCount) {

    }

    /**
     * Forwarded to the app listener with the received tone value.
     */
    @Override
    public void onRecvDtmfTone(long sessionId, int tone) {

    }

    @Override
    public void onRecvOptions(String optionsMessage) {

    }

    @Override
    public void onRecvInfo(String infoMessage) {

    }

    /**
     * Message callbacks pass a buffer together with an explicit length, so an override should read
     * only that many bytes.
     */
    @Override
    public void onRecvMessage(long sessionId, String mimeType, String subMimeType, byte[] messageData, int messageDataLength) {

    }

    @Override
    public void onRecvOutOfDialogMessage(String fromDisplayName, String from, String toDisplayName, String to, String mimeType, String subMimeType, byte[] messageData, int messageDataLength) {

    }

    @Override
    public void onSendMessageSuccess(long sessionId, long messageId) {

    }

    @Override
    public void onSendMessageFailure(long sessionId, long messageId, String reason, int code) {

    }

    @Override
    public void onSendOutOfDialogMessageSuccess(long messageId, String fromDisplayName, String from, String toDisplayName, String to) {

    }

    @Override
    public void onSendOutOfDialogMessageFailure(long messageId, String fromDisplayName, String from, String toDisplayName, String to, String reason, int code) {

    }

    @Override
    public void onPlayAudioFileFinished(long sessionId, String fileName) {

    }

    @Override
    public void onPlayVideoFileFinished(long sessionId) {

    }

    /**
     * RTP and raw audio and video callbacks are left empty, and the manager does not override
     * them.
     */
    @Override
    public void onReceivedRTPPacket(long sessionId, boolean isAudio, byte[] rtpPacket, int packetSize) {

    }

    @Override
    public void onSendingRTPPacket(long sessionId, boolean isAudio, byte[] rtpPacket, int packetSize) {

    }

    @Override
    public void onAudioRawCallback(long sessionId, int callbackType, byte[] data, int dataLength, int samplingFreqHz) {

    }

    @Override
    public void onVideoRawCallback(long sessionId, int callbackType, int width, int height, byte[] data, int dataLength) {

    }

    /**
     * Presence callbacks are not forwarded and have no effect unless the SDK listener is replaced.
     */
    @Override
    public void onPresenceRecvSubscribe(long subscribeId, String fromDisplayName, String from, String subject) {

    }

    @Override
    public void onPresenceOnline(String fromDisplayName, String from, String stateText) {

    }

    @Override
    public void onPresenceOffline(String fromDisplayName, String from) {

    }
}
