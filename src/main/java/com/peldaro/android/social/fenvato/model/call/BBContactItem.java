/*
 * Contact model holding an id, display name, photo URI and phone number list, where
 * mainPhoneNoIndex picks the entry that the two getters read.
 */
package com.peldaro.android.social.fenvato.model.call;

import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;

public class BBContactItem implements Cloneable, Serializable {
    private static final long serialVersionUID = -4185225177511402556L;

    public static final String UNKNOWN_CONTACT_NAME = "Unknown";

    public static final String UNKNOWN_CONTACT_ID = "-1";

    public String contactId;
    public String displayName;

    public Uri photoUri;

    public int mainPhoneNoIndex;

    public ArrayList<BBPhoneNumberItem> phoneNumbers;

    /**
     * Object.clone makes a shallow copy, so the clone shares the same phoneNumbers list and
     * photoUri with the original.
     */
    @Override
    public Object clone()throws CloneNotSupportedException{
        return super.clone();
    }

    public BBContactItem() {
        phoneNumbers = new ArrayList<>();
    }

    /**
     * Returns an empty string for an empty list; otherwise mainPhoneNoIndex must be in range or
     * get throws IndexOutOfBoundsException.
     */
    public String getMainPhoneNo() {
        return phoneNumbers.size() == 0 ? "" : phoneNumbers.get(mainPhoneNoIndex).phoneNo;
    }

    /**
     * Has no empty-list check, so phoneNumbers must hold an entry at mainPhoneNoIndex, which is 0
     * by default.
     */
    public int getMainPhoneType() {
        return phoneNumbers.get(mainPhoneNoIndex).phoneType;
    }
}
