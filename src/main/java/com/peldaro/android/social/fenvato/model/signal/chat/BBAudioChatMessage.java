/*
 * Voice-note chat message that adds a duration under the chat object's "duration" key and resets
 * playback state when parsed. It renders as a seconds count for the current version, or as a
 * localized unsupported text for other versions.
 */
package com.peldaro.android.social.fenvato.model.signal.chat;

import android.content.Context;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBConst;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public class BBAudioChatMessage extends BBFileChatMessage {

    public long duration;
    public BBAudioPlayStatus playStatus = BBAudioPlayStatus.BBStatusNotPlaying;

    public BBAudioChatMessage(Context context) {
        super(context, BBChatSignalType.BBSignalChatAudio);
    }

    public BBAudioChatMessage(Context context, JSONObject msgObj) throws JSONException {
        super(context, msgObj);
    }

    @Override
    public void parseMessage(JSONObject msgObj) throws JSONException {
        super.parseMessage(msgObj);

        Assert.assertTrue(mChatObj != null);
        // A parsed message always starts as not playing. playStatus is local state and is never
        // written to JSON.
        playStatus = BBAudioPlayStatus.BBStatusNotPlaying;
        duration = mChatObj.getLong("duration");
    }

    @Override
    public JSONObject buildMessage() throws JSONException {
        if (mChatObj == null) {
            mChatObj = new JSONObject();
        }

        mChatObj.put("duration", duration);
        return super.buildMessage();
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// External methods
////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String getContentMessage(int version) {
        String message;

        if (version == BBConst.PUB_MESSAGE_VERSION) {
            // Rounds milliseconds up to whole seconds: 2,300 gives "Audio (3s)", and 0 gives
            // "Audio (0s)".
            message = "Audio (" + (int)Math.ceil(duration / 1000.0) + "s)";
        } else {
            // Any version other than the current one, such as the legacy content built by
            // buildMessageForV0, gets this resource text instead.
            message = mContext.getString(R.string.voice_message_not_supported);
        }

        return message;
    }
}
