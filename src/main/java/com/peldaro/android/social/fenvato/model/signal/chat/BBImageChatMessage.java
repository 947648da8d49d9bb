package com.peldaro.android.social.fenvato.model.signal.chat;

import android.content.Context;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Image attachment; width and height stay -1 until set or parsed.
 */
public class BBImageChatMessage extends BBFileChatMessage {

    public int width = -1;
    public int height = -1;

    public BBImageChatMessage(Context context) {
        super(context, BBChatSignalType.BBSignalChatImage);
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
        JSONObject parentObj = super.buildMessage();

        return parentObj;
    }
}
