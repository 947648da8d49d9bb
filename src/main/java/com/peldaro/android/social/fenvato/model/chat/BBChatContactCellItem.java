/*
 * Row state for a contact list: a section index, a checked flag and the user shown, all public and
 * unset until assigned.
 */
package com.peldaro.android.social.fenvato.model.chat;

import com.peldaro.android.social.fenvato.model.azure.BBUserItem;

public class BBChatContactCellItem {

    public int sectionIndex;
    public boolean isChecked;
    public BBUserItem dataItem;

}
