/*
 * Pairs a title string with an int resource id, both public and set by the constructor.
 */
package com.peldaro.android.social.fenvato.model.chat;

public class BBAdditionalItem {

    public String title;
    public int resId;

    public BBAdditionalItem(String title, int resId) {
        this.title = title;
        this.resId = resId;
    }
}
