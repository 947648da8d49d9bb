/*
 * Serializable pair of a phone number string and an int type code, the element type of
 * BBContactItem.phoneNumbers.
 */
package com.peldaro.android.social.fenvato.model.call;

import java.io.Serializable;

public class BBPhoneNumberItem implements Serializable {
    private static final long serialVersionUID = -6400391201033279291L;

    public String phoneNo;
    public int phoneType;
}
