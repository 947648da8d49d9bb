/*
 * Represents one chat conversation for list display: a record id, a required conversation id, the
 * latest signal message and a pinned flag. Dates and preview text are derived on demand from the
 * last message, so each date getter returns null until a message is set. Sender lookups go from
 * the conversation id to a friend id through the signal handler, then to a user item.
 */
package com.peldaro.android.social.fenvato.model.chat;

import android.content.Context;
import android.text.format.DateUtils;

import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.signal.chat.BBChatSignalMessage;
import com.peldaro.android.social.fenvato.signal.BBSignalMessageHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import junit.framework.Assert;

public class BBConversation {

    private String rid = null;
    private String conversationId = null;
    private BBChatSignalMessage lastMessage = null;
    private boolean stickyOnTop = false;

    // --- Date format
    private final SimpleDateFormat simpleLongDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss", Locale.getDefault());
    /**
     * Each instance builds its own formatters in the device default locale; the long pattern has
     * two spaces between the date and the time.
     */
    private final SimpleDateFormat simpleShortTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final SimpleDateFormat simpleShortDateFormat = new SimpleDateFormat("MMM d", Locale.getDefault());

    // --- CONSTRUCTOR
    public BBConversation() {

        this.rid = null;
        this.lastMessage = null;

    }

    public BBConversation(String rid, String conversationId, BBChatSignalMessage msg) {

        // A null conversation id fails this JUnit assertion with an AssertionFailedError; the
        // sender lookups below read this id.
        Assert.assertTrue(conversationId != null);

        this.rid = rid;
        this.conversationId = conversationId;
        this.lastMessage = msg;

    }


    // --- Properties
    public String getId() {

        return this.rid;

    }

    public void setId(String rid) {

        this.rid = rid;

    }


    public String getConversationId() {

        return this.conversationId;

    }

    public void setConversationId(String conversationId) {

        this.conversationId = conversationId;

    }

    public BBChatSignalMessage getLastMessage() {

        return this.lastMessage;

    }

    public void setLastMessage(BBChatSignalMessage msg) {

        this.lastMessage = msg;

    }

    public Date getLastDate() {

        // createdTime is taken as epoch milliseconds; with no last message the result is null, and
        // both formatting methods then return null too.
        return lastMessage != null ? new Date(lastMessage.createdTime) : null;

    }

    public String toFormattedLastDate() {

        Date d = this.getLastDate();

        return d != null ? simpleLongDateTimeFormat.format(d) : null;

    }

    public String toShortFormattedLastDate(Context ctx) {

        // 1. get last message date time.
        Date d = this.getLastDate();

        // 2. return string date.
        if (d != null) {

            // Today's messages show only hour and minute; older ones show an abbreviated month
            // name and the day of the month.
            if (DateUtils.isToday(d.getTime())) {

                return simpleShortTimeFormat.format(d);

            } else {

                return simpleShortDateFormat.format(d);

            }

        }

        return null;

    }

    public String getLastMessageContent(Context ctx){

        return this.lastMessage != null ? this.lastMessage.getContentMessage() : null;

    }

    public BBUserItem getSender(Context context) {

        // 1. get senderId
        String senderId = this.getSenderId(context);

        // 2. get user item by userid.
        BBUserItem dataItem = BBUserItem.getUserItemByUserId(senderId);

        // 3. return user item.
        return dataItem;


    }

    public String getSenderId(Context context) {

        // The sender comes from the conversation id through the signal handler, not from the last
        // message itself.
        return BBSignalMessageHandler.getFriendIdFromChannelName(context, this.conversationId);

    }

    public void setStickyonTop(boolean value) {

        this.stickyOnTop = value;

    }

    public boolean getStickyonTop() {

        return this.stickyOnTop;

    }

}
