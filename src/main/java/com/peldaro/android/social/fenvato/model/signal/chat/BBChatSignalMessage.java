/*
 * Chat layer of the signal message, which owns the body object. The body holds the chat subtype
 * under "ct_type", the delivery status under "status", and the subtype's own fields in a nested
 * "chat" object that subclasses fill. Its factory picks the concrete subclass from "ct_type" and
 * lets that class's constructor parse the whole message.
 */
package com.peldaro.android.social.fenvato.model.signal.chat;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.signal.BBSignalMessage;
import com.peldaro.android.social.fenvato.model.signal.BBSignalMessageType;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BBChatSignalMessage extends BBSignalMessage {
    private static final String KEY_CHAT_TYPE = "ct_type";

    /**
     * isUpdated and retryCount have initializers, which run after the parsing super constructor
     * returns. They keep their values only because parseMessage never sets them.
     */
    public boolean isUpdated = true;
    public int rid;
    public BBChatSignalType chatType;
    public BBChatMessageStatus status;
    public int retryCount = 0;

    protected JSONObject mChatObj;

    /**
     * Receives the unwrapped message and its body. The body is read only to pick the class, and
     * the chosen constructor parses rootObj again from the top.
     */
    public static BBChatSignalMessage newInstance(Context context, JSONObject rootObj, JSONObject bodyObj) throws JSONException {
        BBChatSignalMessage newMessage = null;

        BBChatSignalType type = BBChatSignalType.getValue(bodyObj.getInt(KEY_CHAT_TYPE));

        switch (type) {
            case BBSignalChatText:
                newMessage = new BBTextChatMessage(context, rootObj);
                break;
            case BBSignalChatImage:
                newMessage = new BBImageChatMessage(context, rootObj);
                break;
            case BBSignalChatAudio:
                newMessage = new BBAudioChatMessage(context, rootObj);
                break;
            case BBSignalChatVideo:
                newMessage = new BBVideoChatMessage(context, rootObj);
                break;
            case BBSignalChatFile:
                newMessage = new BBFileChatMessage(context, rootObj);
                break;
            // An unknown "ct_type" maps to BBSignalChatNone; this assertion always fails and
            // throws.
            default:
                Assert.assertTrue("Not supported type" == null);
                break;
        }

        return newMessage;
    }

    /**
     * Leaves chatType null, so a caller must set it before buildMessage.
     */
    public BBChatSignalMessage(Context context) {
        super(context, BBSignalMessageType.BBSignalChat, true);
    }

    public BBChatSignalMessage(Context context, BBChatSignalType chatType) {
        super(context, BBSignalMessageType.BBSignalChat, true);

        this.chatType = chatType;
    }

    public BBChatSignalMessage(Context context, JSONObject msgObj) throws JSONException {
        super(context, msgObj);
    }

    @Override
    public void parseMessage(JSONObject msgObj) throws JSONException {
        super.parseMessage(msgObj);

        Assert.assertTrue(mBodyObj != null);
        chatType = BBChatSignalType.getValue(mBodyObj.getInt(KEY_CHAT_TYPE));
        mChatObj = mBodyObj.getJSONObject("chat");
        status = BBChatMessageStatus.getValue(mBodyObj.getInt("status"));
    }

    @Override
    public JSONObject buildMessage() throws JSONException {
        if (mBodyObj == null) {
            mBodyObj = new JSONObject();
        }

        // chatType and status must be set by now. Only parsing sets status, so a newly created
        // message needs status assigned before building.
        mBodyObj.put(KEY_CHAT_TYPE, chatType.getValue());

        Assert.assertTrue(mChatObj != null);
        mBodyObj.put("chat", mChatObj);
        mBodyObj.put("status", status.getValue());
        return super.buildMessage();
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// External methods
////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String getNotificationMessage() {
        return getContentMessage();
    }
}
