/*
 * Older chat message model carrying ids, type, text, size, a send-status flag and sent and arrived
 * times, with helpers to render it for display and for transport. Both constructors reset all data
 * fields through Init, so a new message starts as an unsent text message with size -1.
 * toJSONObject and putDataToObject write the same keys: creator, sender, type code, content, flag
 * and an optional millisecond timestamp. The display helpers need a Context for string resources,
 * and getTimespan uses the one given at construction.
 */
package com.peldaro.android.social.fenvato.model.chat;

import android.content.Context;
import android.text.format.DateUtils;

import com.fenvato.R;
import com.pubnub.api.PnMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BBMessage_Deprecated {

    // --- Public Define
    public static final int FLAG_MSG_SEND_NOT = 0x00;
    /**
     * Together with the unsent value above, these are the send states kept in mFlag and written
     * out under the flag key.
     */
    public static final int FLAG_MSG_SEND_FAIL = 0x01;
    public static final int FLAG_MSG_SEND_SUCCESS = 0x02;

    // --- Date format
    private final SimpleDateFormat simpleLongDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss", Locale.getDefault());
    private final SimpleDateFormat simpleShortTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Used for messages not from today, showing the time first and then month and day.
     */
    private final SimpleDateFormat simpleShortDateTimeFormat = new SimpleDateFormat("HH:mm MMM d", Locale.getDefault());


    /**
     * Kept for getTimespan, which reads its string resources from this Context.
     */
    private Context mContext;

    private int mRid;
    private Date mDate;
    private Date mArrivedDate;
    private EnumMessageType mType;
    private String mContent;
    private String mCreatorId;
    private String mConversationId;
    private int mFlag;
    private int mSize;

    //===============================================================================
    // Constructor
    //===============================================================================
    public BBMessage_Deprecated(Context ctx) {

        mDate = null;
        mArrivedDate = null;
        mType = EnumMessageType.TYPE_TEXT;
        mContent = null;
        mCreatorId = null;
        mConversationId = null;
        mSize = -1;
        mFlag = FLAG_MSG_SEND_NOT;

        // The context is stored first; Init then resets every data field but leaves the context
        // alone.
        this.mContext = ctx;
        this.Init();

    }

    public BBMessage_Deprecated(Context ctx, int rid, Date date, Date arrivedDate, EnumMessageType type, String content, String creatorId, String conversationId, int size, int flag) {

        // Init must run before the assignments; if it ran after them it would wipe the passed-in
        // values back to their defaults.
        this.Init();

        this.mContext = ctx;
        this.mRid = rid;
        this.mDate = date;
        this.mArrivedDate = arrivedDate;
        this.mType = type;
        this.mContent = content;
        this.mCreatorId = creatorId;
        this.mConversationId = conversationId;
        this.mSize = size;
        this.mFlag = flag;

    }

    //===============================================================================
    // Public Define
    //===============================================================================
    public enum EnumMessageType {

        /**
         * These int codes are what the type key carries in JSON objects and outgoing messages.
         */
        TYPE_TEXT(0),
        TYPE_IMAGE(1),
        TYPE_VIDEO(2),
        TYPE_AUDIO(3);

        private int mValue;

        EnumMessageType(int value) {

            this.mValue = value;
        }

        public int getValue() {

            return mValue;
        }

    }

    //===============================================================================
    // Private method
    //===============================================================================
    private void Init() {

        this.mRid = 0;
        this.mDate = null;
        this.mArrivedDate = null;
        this.mType = EnumMessageType.TYPE_TEXT;
        this.mContent = null;
        this.mCreatorId = null;
        this.mConversationId = null;
        this.mSize = -1;
        this.mFlag = FLAG_MSG_SEND_NOT;

    }

    public String getContentText(Context ctx) {
        // Media messages show a localized placeholder label instead of their content; only text
        // messages return mContent, which may be null.
        if (mType == EnumMessageType.TYPE_IMAGE) {
            return ctx.getResources().getString(R.string.msg_type_image);
        } else if (mType == EnumMessageType.TYPE_VIDEO) {
            return ctx.getResources().getString(R.string.msg_type_video);
        } else if (mType == EnumMessageType.TYPE_AUDIO) {
            return ctx.getResources().getString(R.string.msg_type_audio);
        }

        return mContent;
    }

    //===============================================================================
    // Public method
    //===============================================================================
    public int getRid() {
        return mRid;
    }

    public void setRid(int rid) {
        this.mRid = rid;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        this.mDate = date;
    }

    public EnumMessageType getType() {
        return mType;
    }

    public void setType(EnumMessageType type) {
        this.mType = type;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        this.mContent = content;
    }

    public String getCreatorId() {
        return mCreatorId;
    }

    public void setCreatorId(String sid) {
        this.mCreatorId = sid;
    }

    public String getConversationId() {
        return mConversationId;
    }

    public void setConversationId(String sid) {
        this.mConversationId = sid;
    }

    public int getSize() {
        return mSize;
    }

    public void setSize(int size) {
        this.mSize = size;
    }

    public int getFlag() {
        return mFlag;
    }

    public void setFlag(int flag) {
        this.mFlag = flag;
    }

    public String toFormattedDate() {

        // When no date is set a single space is returned, so the result is never null.
        String strDate = " ";

        if (this.mDate != null) {

            strDate = simpleLongDateTimeFormat.format(this.mDate);

        }

        return strDate;
    }

    public String toShortFormattedDate(Context ctx) {

        String strDate = " ";

        if (this.mDate != null) {

            if (DateUtils.isToday(this.mDate.getTime())) {

                strDate = simpleShortTimeFormat.format(this.mDate);

            } else {

                strDate = simpleShortDateTimeFormat.format(this.mDate);

            }

        }

        return strDate;
    }

    /**
     * Expects the long pattern with two spaces between date and time; a parse failure or null
     * input is caught, leaving mDate null rather than throwing.
     */
    public void setDateString(String strDate) {

        try {

            this.mDate = simpleLongDateTimeFormat.parse(strDate);

        } catch (Exception ex) {

            this.mDate = null;

        }

    }

    public JSONObject toJSONObject() {

        JSONObject obj = new JSONObject();

        try {

            // The sender key carries the conversation id, not the creator id.
            obj.put("creator", this.mCreatorId);
            obj.put("sender", this.mConversationId);
            obj.put("type", this.mType.getValue());
            obj.put("content", this.mContent);
            obj.put("flag", this.mFlag);
            // The timestamp key is left out entirely when no date is set.
            if (this.mDate != null) {
                obj.put("timestamp", this.mDate.getTime());
            }

        } catch (JSONException e) {

            e.printStackTrace();

        }

        return obj;
    }

    public void setArrivedDate(long timetoken) {
        this.mArrivedDate = new Date(timetoken);
    }

    /**
     * Parses the whole string as a long, so non-numeric input throws NumberFormatException. A
     * 17-digit token is divided by 10000, which leaves 13 digits and is used as milliseconds; a
     * 13-digit value is used as milliseconds directly; any other length leaves mArrivedDate as it
     * was.
     */
    public void setArrivedDate(String timetoken) {
        Long ltimetoken = Long.parseLong(timetoken);
        if (timetoken.length() == 17) {
            this.mArrivedDate = new Date((long) Math.ceil(ltimetoken / 10000));
        } else if (timetoken.length() == 13) {
            this.mArrivedDate = new Date(ltimetoken);
        }
    }

    public Date getArrivedDate() {
        return this.mArrivedDate;
    }

    public void putDataToObject(PnMessage msg) {
        // A null message is ignored; otherwise the same keys as toJSONObject are written into it.
        if (msg == null) {
            return;
        }
        try {
            msg.put("creator", this.mCreatorId);
            msg.put("sender", this.mConversationId);
            msg.put("type", this.mType.getValue());
            msg.put("content", this.mContent);
            msg.put("flag", this.mFlag);
            if (this.mDate != null) {
                msg.put("timestamp", this.mDate.getTime());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getTimespan() {

        String timespan_message = "";
        // message timeline show history

        if (this.mDate == null)
            return timespan_message;

        Date now_date = new Date();
        // Age in whole seconds; a date in the future gives a negative value and so falls into the
        // just-now case.
        long diff = now_date.getTime() - this.mDate.getTime();
        long timespan = diff / 1000;

        if (timespan < 1) {
            timespan_message = mContext.getString(R.string.chat_just_now);
        } else if (timespan < 60) { // 1 min
            // Any age from one to 59 seconds is shown as one minute.
            timespan_message = String.format(mContext.getString(R.string.chat_m_ago), 1);
        } else if (timespan < 3600) { // 60 min
            // Long division truncates before Math.round, so 150 seconds gives 2 minutes, and 7300
            // seconds in the next branch gives 2 hours.
            timespan_message = String.format(mContext.getString(R.string.chat_m_ago), Math.round(timespan / 60));
        } else if (timespan < 86400) { // 24 hours
            timespan_message = String.format(mContext.getString(R.string.chat_h_ago), Math.round(timespan / 3600));
        } else {
            timespan_message = String.format(mContext.getString(R.string.chat_d_ago), Math.round(timespan / 86400));
        }

        return timespan_message;
    }

}
