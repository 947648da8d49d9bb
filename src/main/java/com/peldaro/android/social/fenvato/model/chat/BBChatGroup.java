/*
 * Gathers a chat group's shared info, personalized info and member list into one object.
 */
package com.peldaro.android.social.fenvato.model.chat;

import com.peldaro.android.social.fenvato.model.azure.BBChatGroupMember;
import com.peldaro.android.social.fenvato.model.azure.BBChatPersonalizedGroupInfo;
import com.peldaro.android.social.fenvato.model.azure.BBChatSharedGroupInfo;

import java.util.ArrayList;

public class BBChatGroup {

    public BBChatSharedGroupInfo sharedGroupInfo;
    public BBChatPersonalizedGroupInfo personalizedGroupInfo;
    public ArrayList<BBChatGroupMember> members;

    /**
     * The member list starts empty rather than null, so callers can add to it and iterate it at
     * once; the two info fields stay null until assigned.
     */
    public BBChatGroup() {

        members = new ArrayList<>();

    }

}
