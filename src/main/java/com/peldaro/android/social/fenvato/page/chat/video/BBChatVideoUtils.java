/*
 * Builds and recognizes the call-control messages sent as chat text: '$'-joined fields made of the
 * marker, the sender id, the action and, for access codes, the call id. Builders and checks must
 * agree on field count and position, with three fields for start and end and four for access.
 */
package com.peldaro.android.social.fenvato.page.chat.video;

public class BBChatVideoUtils {
    /**
     * split takes a regular expression, and a bare $ there means end of input, so the dollar is
     * escaped.
     */
    public static final String SPLIT = "\\$";

    public static String createCodeStartCallVideo(String uid) {
        return String.format("%s$%s$%s", BBChatVideoConst.SPLIT_CHARACTER, uid, BBChatVideoConst.ACTION_VIDEO_CALL_START);
    }

    public static String createCodeEndCallVideo(String uid) {
        return String.format("%s$%s$%s", BBChatVideoConst.SPLIT_CHARACTER, uid, BBChatVideoConst.ACTION_VIDEO_CALL_END);
    }

    public static String createCodeAcess(String uid, String cid) {
        return String.format("%s$%s$%s$%s", BBChatVideoConst.SPLIT_CHARACTER, uid, BBChatVideoConst.ACTION_VIDEO_CALL_CODE, cid);
    }

    /**
     * Example: marker$u1$Calling splits into three fields with "Calling" last, so it matches; a
     * sender id containing $ adds a field and the check fails.
     */
    public static boolean isCodeStartCall(String msg) {
        boolean t = false;
        // split$uid$Calling
        if (msg.indexOf(BBChatVideoConst.SPLIT_CHARACTER) != -1) {
            String[] str_ary = msg.split(SPLIT);
            if (str_ary != null && str_ary.length == 3 && BBChatVideoConst.ACTION_VIDEO_CALL_START.equals(str_ary[2]))
                t = true;
        }

        return t;
    }

    public static boolean isCodeEndCall(String msg) {
        boolean t = false;
        // split$uid$End call
        if (msg.indexOf(BBChatVideoConst.SPLIT_CHARACTER) != -1) {
            String[] str_ary = msg.split(SPLIT);
            if (str_ary != null && str_ary.length == 3 && BBChatVideoConst.ACTION_VIDEO_CALL_END.equals(str_ary[2]))
                t = true;
        }

        return t;
    }

    /**
     * Accepts four-field access codes from any user except the current one, so a code this user
     * sent is not taken as the partner's.
     */
    public static boolean isCodeAccess(String msg, String currentUserId) {
        boolean t = false;
        // split$uid$access_code$id
        if (msg.indexOf(BBChatVideoConst.SPLIT_CHARACTER) != -1) {
            String[] str_ary = msg.split(SPLIT);
            if (str_ary != null && str_ary.length == 4) {
                String uid = str_ary[1];
                String act = str_ary[2];

                if (!uid.equals(currentUserId)) {
                    if (act.equals(BBChatVideoConst.ACTION_VIDEO_CALL_CODE)) {
                        t = true;
                    }
                }
            }
        }

        return t;
    }

    /**
     * Returns the fourth field without checking the marker or action, so isCodeAccess should pass
     * first; any other field count gives an empty string.
     */
    public static String getCodeAccess(String msg) {
        String id = "";
        // split$uid$access_code$id
        String[] str_ary = msg.split(SPLIT);
        if (str_ary != null && str_ary.length == 4) {
            id = str_ary[3];
        }
        return id;
    }
}
