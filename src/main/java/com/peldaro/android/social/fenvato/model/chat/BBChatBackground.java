/*
 * Chat background holder that can carry a loaded Bitmap or a local image path; the one-argument
 * constructor sets only the path and leaves the bitmap null.
 */
package com.peldaro.android.social.fenvato.model.chat;

import android.graphics.Bitmap;

public class BBChatBackground {

    public Bitmap backgroundBitmap;
    public String localImageUrl;

    public BBChatBackground() {
        ;
    }

    public BBChatBackground(String background) {
        this.localImageUrl = background;
    }

}
