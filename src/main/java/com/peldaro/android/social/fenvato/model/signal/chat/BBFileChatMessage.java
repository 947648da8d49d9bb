/*
 * Generic attachment message that holds a remote url, an optional local path and a byte size in
 * the chat object. Image, audio and video messages extend it and add their own keys before calling
 * its buildMessage.
 */
package com.peldaro.android.social.fenvato.model.signal.chat;

import android.content.Context;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBConst;
import com.peldaro.android.util.Utils;

import java.io.File;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public class BBFileChatMessage extends BBChatSignalMessage {

    public interface OnDownloadResultListener {
        void onSuccess();
        void onFailed();
    }

    public String url;
    public String localUrl;
    public long size;

    public BBFileChatMessage(Context context) {
        super(context, BBChatSignalType.BBSignalChatFile);
    }

    public BBFileChatMessage(Context context, BBChatSignalType chatType) {
        super(context, chatType);
    }

    public BBFileChatMessage(Context context, JSONObject msgObj) throws JSONException {
        super(context, msgObj);
    }

    @Override
    public void parseMessage(JSONObject msgObj) throws JSONException {
        super.parseMessage(msgObj);

        Assert.assertTrue(mChatObj != null);
        // Only "size" is required: a missing "url" reads as "", and a missing "lurl" reads as
        // null. org.json's put with a null value removes the key, so a null localUrl written by
        // buildMessage parses back as null.
        url = mChatObj.optString("url", "");
        size = mChatObj.getLong("size");
        localUrl = mChatObj.optString("lurl", null);
    }

    @Override
    public JSONObject buildMessage() throws JSONException {
        if (mChatObj == null) {
            mChatObj = new JSONObject();
        }

        mChatObj.put("url", url);
        mChatObj.put("lurl", localUrl);
        mChatObj.put("size", size);
        return super.buildMessage();
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// External methods
////////////////////////////////////////////////////////////////////////////////////////////////////

    public boolean existsLocalFile() {
        // Returns false for a null or empty path without touching the file system.
        return Utils.isNullOrEmpty(localUrl) ? false : new File(localUrl).exists();
    }

    @Override
    public String getContentMessage(int version) {
        String message;

        if (version == BBConst.PUB_MESSAGE_VERSION) {
            String filename = "Filename";
            // Example: a size of 2048 gives "Filename(2048 bytes)".
            message = filename + "(" + size + " bytes)";
        } else {
            message = mContext.getString(R.string.file_message_not_supported);
        }

        return message;
    }
}
