/*
 * Holds the fixed settings of the video call screen: signaling host and port, renderer positions
 * and sizes, codec names, the form fields of the ICE server request, the control-code tokens and
 * the preference key for cached ICE info.
 */
package com.peldaro.android.social.fenvato.page.chat.video;

import org.webrtc.VideoRendererGui;

public class BBChatVideoConst {

    // WebRTC settings configuration
    public static final String WEBRTC_HOST = "http://signaling.example";
    public static final int WEBRTC_PORT = 3000;

    /**
     * Positions and sizes are percentages of the GL view as used by VideoRendererGui; the remote
     * view fills it.
     */
    public static final int REMOTE_X = 0;
    public static final int REMOTE_Y = 0;
    public static final int REMOTE_WIDTH = 100;
    public static final int REMOTE_HEIGHT = 100;

    public static final int LOCAL_X_CONNECTING = 0;
    public static final int LOCAL_Y_CONNECTING = 0;
    public static final int LOCAL_WIDTH_CONNECTING = 100;
    public static final int LOCAL_HEIGHT_CONNECTING = 100;
    /**
     * Once connected, the local preview takes a 25% square from 72% to 97% on both axes.
     */
    public static final int LOCAL_X_CONNECTED = 72;
    public static final int LOCAL_Y_CONNECTED = 72;
    public static final int LOCAL_WIDTH_CONNECTED = 25;
    public static final int LOCAL_HEIGHT_CONNECTED = 25;

    public static final VideoRendererGui.ScalingType SCALING_TYPE = VideoRendererGui.ScalingType.SCALE_ASPECT_FILL;
    public static final String VIDEO_CODEC_VP9 = "VP9";
    public static final String AUDIO_CODEC_OPUS = "opus";

    // Xirsys API information
    // A setting: the system property "fenvato.iceServerUrl" points it at another ICE server service.
    public static final String XIRSYS_URL_POST_ICESERVER = System.getProperty("fenvato.iceServerUrl", "https://api.xirsys.com/getIceServers");
    public static final String XIRSYS_IDENT = "YOUR_XIRSYS_IDENT";
    public static final String XIRSYS_SECRET = "YOUR_XIRSYS_SECRET";
    public static final String XIRSYS_DOMAIN = "www.videocall.example";
    public static final String XIRSYS_APPLICATION = "default";
    public static final String XIRSYS_ROOM = "default";
    public static final String XIRSYS_SECURE = "1";

    /**
     * Third field of the control codes built and parsed by BBChatVideoUtils; matching is exact,
     * including the space in the end-call token.
     */
    public static final String ACTION_VIDEO_CALL_START = "Calling";
    public static final String ACTION_VIDEO_CALL_END = "End call";
    public static final String ACTION_VIDEO_CALL_CODE = "access_code";
    public static final String KEY_ICESERVER_STR = "key_iceserver_str";
    /**
     * Marker placed at the start of every control code; the parsers only test that it occurs
     * somewhere in the message.
     */
    public static final String SPLIT_CHARACTER = "uwiyruwhs";

}
