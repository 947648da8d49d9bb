/*
 * Base model for signal messages carried as JSON. The static newInstance works out whether a
 * payload uses the current versioned shape or the older flat one, unwraps it, and passes it to the
 * chat factory or to the migration path. Subclasses parse by overriding parseMessage and calling
 * super first. They serialize by overriding buildMessage, filling their own nested object before
 * calling super, so putMessage writes the common header last. Locally created messages take their
 * ids from a counter kept in the chat settings preferences.
 */
package com.peldaro.android.social.fenvato.model.signal;

import android.content.Context;
import android.content.SharedPreferences;

import com.peldaro.android.social.fenvato.common.BBConst;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.signal.chat.BBChatMessageStatus;
import com.peldaro.android.social.fenvato.model.signal.chat.BBChatSignalMessage;
import com.peldaro.android.social.fenvato.model.signal.chat.BBChatSignalType;
import com.peldaro.android.social.fenvato.model.signal.chat.BBTextChatMessage;
import com.peldaro.android.social.fenvato.page.chat.BBChatSetting;
import com.peldaro.android.social.fenvato.signal.BBSignalMessageHandler;
import com.peldaro.android.util.Utils;

import java.util.Locale;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BBSignalMessage {
    private static final String PREF_KEY_LATEST_MESSAGE_ID = "latest_msg_id";
    protected Context mContext;

    public int version = BBConst.PUB_MESSAGE_VERSION;
    public BBSignalMessageType type;
    protected long id;
    public long createdTime;
    public long deliveredTime;
    public String fromUserId;
    public String conversationId;
    public boolean isSend;

    protected JSONObject mBodyObj;

    private OnMessageListener mListener;

    /**
     * When autoGenId is true, each construction advances the stored counter, giving ids 1, 2, 3
     * and so on. The parsing constructor passes false and reads the id from the JSON instead.
     */
    public BBSignalMessage(Context context, BBSignalMessageType type, boolean autoGenId) {
        mContext = context;
        this.type = type;
        if (autoGenId) {
            id = getLatestMessageId(context);
        }
    }

    public static BBSignalMessage newInstance(Context context, String message) throws JSONException {
        JSONObject rootObj = new JSONObject(message);
        return newInstance(context, rootObj);
    }

    public static BBSignalMessage newInstance(Context context, JSONObject rootObj) throws JSONException {
        BBSignalMessage newMessage = null;

        if (!isLatestJSONFormat(rootObj)) {
            newMessage = processForMigration(context, rootObj);
        } else {
            // Unwraps in the same order that isLatestJSONFormat checked: top level, then "data",
            // then "pn_apns"."data". getJSONObject throws JSONException if a level is absent.
            if (!rootObj.has("ver")) {
                rootObj = rootObj.has("data") ? rootObj.getJSONObject("data")
                        : rootObj.getJSONObject("pn_apns").getJSONObject("data");
            }
            BBSignalMessageType type = BBSignalMessageType.getValue(rootObj.getInt("type"));
            JSONObject bodyObj = rootObj.getJSONObject("body");

            switch (type) {
                // System messages are not built, so the caller gets null.
                case BBSignalSystem:
                    break;
                case BBSignalChat:
                    newMessage = BBChatSignalMessage.newInstance(context, rootObj, bodyObj);
                    break;
                // An unknown "type" becomes BBSignalNone and lands here. The assertion always
                // fails, so it throws junit's AssertionFailedError rather than returning null.
                default:
                    Assert.assertTrue("Not supported type" == null);
                    break;
            }
        }

        return newMessage;
    }

    private static BBTextChatMessage processForMigration(Context context, JSONObject rootObj) throws JSONException {
        long timestamp = 0;
        String content = null;
        String fromUserId = null;
        String toUserId = "";
        BBTextChatMessage message;

        // Reading stops at the first missing key and leaves the later fields at their defaults.
        // For example, no "creator" leaves fromUserId null and toUserId "", so the message is
        // logged and null is returned.
        try {
            timestamp = rootObj.getLong("timestamp");
            content = rootObj.getString("content");
            fromUserId = rootObj.getString("creator");
            toUserId = rootObj.getString("sender");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!Utils.isNullOrEmpty(toUserId) && !Utils.isNullOrEmpty(fromUserId)) {
            message = new BBTextChatMessage(context);
            // Keeps the legacy version and marks the message delivered. Both times are set to the
            // single timestamp the old shape carries.
            message.version = BBConst.PUB_MESSAGE_VERSION_0;
            message.chatType = BBChatSignalType.BBSignalChatText;
            message.conversationId = BBSignalMessageHandler.getChannelName(context, fromUserId, toUserId);
            message.fromUserId = fromUserId;
            message.message = content;
            message.createdTime = timestamp;
            message.deliveredTime = timestamp;
            message.status = BBChatMessageStatus.BBStatusDelivered;
        } else {
            RemoteLogger.d(BBSignalMessage.class.getSimpleName(), "Unexpected old message: " + rootObj.toString());
            message = null;
        }

        return message;
    }

    /**
     * Three layouts count as current: "ver" at the top, "ver" inside "data", or "ver" inside
     * "pn_apns"."data". When "data" exists, its answer decides, even if "pn_apns" is also present.
     */
    private static boolean isLatestJSONFormat(JSONObject rootObj) throws JSONException {
        boolean isLatest = true;

        if (rootObj.has("ver")) {
            // Pass
        } else if (rootObj.has("data")) {
            isLatest = rootObj.getJSONObject("data").has("ver");
        } else if (!rootObj.has("pn_apns") || !rootObj.getJSONObject("pn_apns").has("data")
                || !rootObj.getJSONObject("pn_apns").getJSONObject("data").has("ver")) {
            isLatest = false;
        }

        return isLatest;
    }

    public static long getCurrentTimestamp(Context context) {
        return getTimestamp(context, Utils.getTimeMilis());
    }

    /**
     * Shifts a local millisecond time by the stored offset in seconds, and 1000L keeps the product
     * in long. Example: a local time of 1,000,000 with an offset of -5 gives 995,000.
     */
    public static long getTimestamp(Context context, long localTimestamp) {
        return localTimestamp + (BBChatSetting.getInstance(context).getTimeDiffInSec() * 1000L);
    }

    private static long getLatestMessageId(Context context) {
        long latestId = 0;

        SharedPreferences prefs = BBChatSetting.getInstance(context).getPreferences();
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // An absent key yields 1. commit writes synchronously, so the next call sees this value.
        latestId = prefs.getLong(PREF_KEY_LATEST_MESSAGE_ID, 0) + 1;
        prefsEditor.putLong(PREF_KEY_LATEST_MESSAGE_ID, latestId);
        prefsEditor.commit();

        return latestId;
    }

    public BBSignalMessage(Context context, boolean autoGenId) {
        this(context, BBSignalMessageType.BBSignalNone, autoGenId);
    }

    /**
     * parseMessage runs inside this constructor, before any subclass field initializers. A
     * subclass field that parseMessage sets must have no initializer, or the initializer would
     * overwrite the parsed value. mContext is already set by the chained constructor, which isSend
     * needs.
     */
    public BBSignalMessage(Context context, JSONObject msgObj) throws JSONException {
        this(context, false);

        if (msgObj != null) {
            parseMessage(msgObj);
        }
    }

    public abstract String getNotificationMessage();

    public String getContentMessage() {
        return getContentMessage(BBConst.PUB_MESSAGE_VERSION);
    }

    public abstract String getContentMessage(int version);

    /**
     * Every header key is required, and a missing one throws JSONException. isSend is true when
     * the sender id equals the current user's name.
     */
    public void parseMessage(JSONObject msgObj) throws JSONException {
        Assert.assertTrue(msgObj != null);

        version = msgObj.getInt("ver");
        id = msgObj.getLong("id");
        fromUserId = msgObj.getString("fuid");
        conversationId = msgObj.getString("cid");
        isSend = BBUserItem.getCurrentUserName(mContext).equals(fromUserId);
        createdTime = msgObj.getLong("ct");
        deliveredTime = msgObj.getLong("dt");
        type = BBSignalMessageType.getValue(msgObj.getInt("type"));
        mBodyObj = msgObj.getJSONObject("body");
    }

    /**
     * mBodyObj must exist here; the chat layer's buildMessage creates and fills it first.
     */
    public void putMessage(JSONObject obj) throws JSONException {
        obj.put("ver", version);
        obj.put("id", id);
        obj.put("fuid", fromUserId);
        obj.put("cid", conversationId);
        obj.put("ct", createdTime);
        obj.put("dt", deliveredTime);
        obj.put("type", type.getValue());

        Assert.assertTrue(mBodyObj != null);
        obj.put("body", mBodyObj);
    }

    public JSONObject buildMessage() throws JSONException {
        JSONObject obj = new JSONObject();
        putMessage(obj);
        return obj;
    }

    /**
     * Builds the flat legacy shape that processForMigration reads. "sender" is the id that
     * BBSignalMessageHandler derives from conversationId, and content comes from getContentMessage
     * for the legacy version, which subclasses may render differently from the current one. A
     * JSONException yields a partial object instead of propagating.
     */
    public JSONObject buildMessageForV0() throws JSONException {
        JSONObject obj = new JSONObject();

        try {
            obj.put("creator", fromUserId);
            String senderId = BBSignalMessageHandler.getFriendIdFromChannelName(mContext, conversationId);
            obj.put("sender", senderId);
            obj.put("type", 0); // Use "0" for text message only.
            obj.put("content", getContentMessage(BBConst.PUB_MESSAGE_VERSION_0));
            obj.put("timestamp", createdTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Joins the sender id and the numeric id with an underscore, e.g. "u7_42".
     */
    public String getID() {
        return String.format(Locale.getDefault(), "%s_%s", fromUserId, this.id);
    }

    public void setMessageListener(OnMessageListener listener) {
        mListener = listener;
    }

    public OnMessageListener getMessageListener() {
        return mListener;
    }
}
