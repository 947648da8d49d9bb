/*
 * Video attachment message that adds a required "duration" to the file chat fields and tracks
 * local playback with the audio play status. It does not override getContentMessage, so it renders
 * through the file message's text, e.g. "Filename(2048 bytes)", or the file unsupported string for
 * other versions.
 */
package com.peldaro.android.social.fenvato.model.signal.chat;

import android.content.Context;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public class BBVideoChatMessage extends BBFileChatMessage {

    public long duration;
    public BBAudioPlayStatus playStatus = BBAudioPlayStatus.BBStatusNotPlaying;

    public BBVideoChatMessage(Context context) {
        super(context, BBChatSignalType.BBSignalChatVideo);
    }

    public BBVideoChatMessage(Context context, JSONObject msgObj) throws JSONException {
        super(context, msgObj);
    }

    @Override
    public void parseMessage(JSONObject msgObj) throws JSONException {
        super.parseMessage(msgObj);

        Assert.assertTrue(mChatObj != null);
        // Reset on every parse, so a received video is never marked as playing; playStatus is not
        // serialized.
        playStatus = BBAudioPlayStatus.BBStatusNotPlaying;
        duration = mChatObj.getLong("duration");
    }

    @Override
    public JSONObject buildMessage() throws JSONException {
        if (mChatObj == null) {
            mChatObj = new JSONObject();
        }

        // Written before super fills url, size and the body.
        mChatObj.put("duration", duration);
        return super.buildMessage();
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// External methods
////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String getNotificationMessage() {
        // The file text, as for other attachments; the call-code checks need a text.
        return super.getNotificationMessage();
    }
}
