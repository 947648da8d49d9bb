package com.peldaro.android.social.fenvato.model.signal.chat;

import android.content.Context;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Image attachment; width and height stay -1 until set or parsed. They have no field initializer:
 * it would run after the parsing constructor and overwrite the parsed size.
 */
public class BBImageChatMessage extends BBFileChatMessage {

    public int width;
    public int height;

    public BBImageChatMessage(Context context) {
        super(context, BBChatSignalType.BBSignalChatImage);
        width = -1;
        height = -1;
    }

    public BBImageChatMessage(Context context, JSONObject msgObj) throws JSONException {
        super(context, msgObj);
    }

    @Override
    public void parseMessage(JSONObject msgObj) throws JSONException {
        super.parseMessage(msgObj);

        Assert.assertTrue(mChatObj != null);
        // Both dimensions are required; a missing key throws JSONException.
        width = mChatObj.getInt("width");
        height = mChatObj.getInt("height");
    }

    @Override
    public JSONObject buildMessage() throws JSONException {
        if (mChatObj == null) {
            mChatObj = new JSONObject();
        }

        // Written before super.buildMessage() so they are in the chat object when it is attached
        // to the body.
        mChatObj.put("width", width);
        mChatObj.put("height", height);
        return super.buildMessage();
    }
}
