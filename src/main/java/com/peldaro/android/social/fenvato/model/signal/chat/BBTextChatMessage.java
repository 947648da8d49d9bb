/*
 * Plain text chat message whose only field is the text under the chat object's "msg" key, which
 * parsing requires.
 */
package com.peldaro.android.social.fenvato.model.signal.chat;

import android.content.Context;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public class BBTextChatMessage extends BBChatSignalMessage {

    /**
     * The legacy migration path also sets this directly, from the old "content" field.
     */
    public String message;

    public BBTextChatMessage(Context context) {
        super(context, BBChatSignalType.BBSignalChatText);
    }

    public BBTextChatMessage(Context context, JSONObject msgObj) throws JSONException {
        super(context, msgObj);
    }

    @Override
    public void parseMessage(JSONObject msgObj) throws JSONException {
        super.parseMessage(msgObj);

        Assert.assertTrue(mChatObj != null);
        message = mChatObj.getString("msg");
    }

    @Override
    public JSONObject buildMessage() throws JSONException {
        if (mChatObj == null) {
            mChatObj = new JSONObject();
        }

        mChatObj.put("msg", message);
        return super.buildMessage();
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// External methods
////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String getContentMessage(int version) {
        // Returns the text whatever version is asked for, so both the legacy shape from
        // buildMessageForV0 and the notification text carry it unchanged.
        return message;
    }
}
