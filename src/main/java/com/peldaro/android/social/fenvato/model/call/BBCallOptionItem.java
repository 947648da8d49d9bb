/*
 * Plain holder pairing a name string with an int icon resource id.
 */
package com.peldaro.android.social.fenvato.model.call;

public class BBCallOptionItem {
    public String name;
    public int iconResId;
}
