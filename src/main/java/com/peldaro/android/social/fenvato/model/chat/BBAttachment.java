package com.peldaro.android.social.fenvato.model.chat;

import android.net.Uri;

/**
 * One file attached to a message: the message id (mid), the attachment type and the file path,
 * as rows of the attachments content provider (columns "mid", "type", "path").
 */
public class BBAttachment {

    /**
     * The attachments table of the app's content provider.
     */
    public static final class BOAttachments {
        public static final String AUTHORITY = "com.fenvato.chat";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/attachments");
    }

    private int mid;
    private int type;
    private String path;

    public void setMid(int mid) {
        this.mid = mid;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
