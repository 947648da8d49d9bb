/*
 * Runs one side of a WebRTC video call inside a chat conversation, taking the caller or callee
 * role from the launching intent. The caller starts at once, and the callee starts when it taps
 * answer. Starting loads cached ICE server info, or fetches it over HTTP on a worker thread, then
 * builds a BBWebRtcClient whose callbacks drive the screen. onCallReady posts an access code to
 * the partner through the messaging engine, the broadcast receiver picks up the partner's code,
 * and mCallReadyCount reaching 2 lets the caller send "init" and starts the duration clock. A
 * 40-second timer ends the call if both sides are not ready by then, and an end-call code, an ICE
 * disconnect, a removed remote stream or the end button also tear the call down.
 */
package com.peldaro.android.social.fenvato.page.chat.video;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.http.AndroidHttpClient;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.BBApp;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.signal.chat.BBChatSignalMessage;
import com.peldaro.android.social.fenvato.page.chat.BBChatSetting;
import com.peldaro.android.social.fenvato.page.chat.BBMessagingEngine;
import com.peldaro.android.social.fenvato.page.chat.BBMessagingEngineInterface;
import com.peldaro.android.social.fenvato.page.chat.video.webrtcclient.BBPeerConnectionParameters;
import com.peldaro.android.social.fenvato.page.chat.video.webrtcclient.BBWebRtcClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

/**
 * Implements the client's RtcListener, so WebRTC events reach this screen through onCallReady,
 * onStatusChanged and the stream callbacks below.
 */
public class BBChatVideoActivity extends BBCommonActivity implements BBWebRtcClient.RtcListener {
    private final static String TAG = "BBChatVideoActivity";

    private BBWebRtcClient mWebRtcClient;
    private GLSurfaceView mGlSurfaceView;
    private VideoRenderer.Callbacks mRemoteRender;
    private VideoRenderer.Callbacks mLocalRender;
    private LinearLayout mLNLayoutControlBT;
    private ImageButton mBTEndCall;
    private ImageButton mBTAnswer;
    private TextView mTVDurationCall;
    private ImageButton mBTSwitchSpeaker;
    private ImageButton mBTMuteMic;
    private int mCallDuration = 0;
    private ProgressDialog mProgressGetIceServer;
    /**
     * Serialized ICE server response handed to BBWebRtcClient; it stays empty until read from
     * preferences or fetched.
     */
    private String mIceServerInfo = "";
    /**
     * Chat conversation that carries the call's control codes; both the access code and the
     * end-call code are sent to it.
     */
    private String mConversationId = "";
    /**
     * True on the side that places the call: it starts immediately, never shows the answer button
     * and is the side that sends "init" once both ends are ready.
     */
    private boolean mIsCaller = false;

    private boolean mIsCalling = false;
    private boolean mIsLoudSpeaker = false;
    private boolean mIsMute = false;
    private boolean mIsEnableVideoCall = false;

    /**
     * Call id reported by onCallReady for this side's client; it is embedded in the access code
     * sent to the partner and passed to the client's start.
     */
    private String mCallId = "";
    /**
     * Partner's call id taken from its access code; the caller sends "init" to it.
     */
    private String mAnswerId = "";
    private Handler mCallingHandler;
    /**
     * Readiness count for the two ends: onCallReady adds one for this side and the receiver adds
     * one for each partner access code, so 2 means both are up. It gates the answer step, the
     * duration clock and the timeout.
     */
    private int mCallReadyCount = 0; //count 2 user is called.
    private int mFlagRelease = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are optional: without them the conversation id stays empty and the activity acts
        // as callee.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mConversationId = bundle.getString("conversationId");
            mIsCaller = bundle.getBoolean("iscaller");
        }

        setContentView(R.layout.activity_chat_video);

        // Renderers must exist before any client is built, because initWebRtc passes the
        // renderer's EGL context and the stream callbacks draw into these renderers.
        initVideoRender();
        // The callee waits for its answer button; when no ICE info is cached, start relies on the
        // progress dialog created in initUI.
        if (mIsCaller) {
            start();
        }
    }

    @Override
    public void onResume() {
        // The client exists only after initWebRtc, so lifecycle forwarding is skipped until then.
        if (mWebRtcClient != null) {
            mWebRtcClient.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (mWebRtcClient != null) {
            mWebRtcClient.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lowers the app-wide flagStartCall, never taking it below zero.
        if (BBApp.flagStartCall > 0)
            BBApp.flagStartCall--;
        endCall();
        // unregisterReceiver throws if the receiver was never registered, so that failure is
        // logged instead of cutting the teardown short.
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
            RemoteLogger.e("UnRegister Message Receiver Error", "> " + e.getMessage());
        }
        // Cancelling keeps onTick and onFinish from running after the activity is gone, where
        // onFinish would send a timeout end-call code.
        mTimerCalling.cancel();
        mCallReadyCount = 0;
    }

    @Override
    public boolean supportOffline() {
        return false;
    }

    @Override
    protected void initUI() {
        // Dialog shown by start while ICE info is fetched; the fetch only goes on to initWebRtc if
        // the dialog is still showing.
        mProgressGetIceServer = new ProgressDialog(this);
        mProgressGetIceServer.setMessage("Please wait...");

        mLNLayoutControlBT = (LinearLayout) findViewById(R.id.lLayoutControlBT);
        mBTEndCall = (ImageButton) findViewById(R.id.btEndCall);
        mBTEndCall.setOnClickListener(mBTEndCallOnClickListner);

        mBTAnswer = (ImageButton) findViewById(R.id.btAnswer);
        mBTAnswer.setOnClickListener(mBTAnswerOnClickListener);
        // Only the callee gets an answer button.
        if (mIsCaller) {
            mBTAnswer.setVisibility(View.GONE);
        } else {
            mBTAnswer.setVisibility(View.VISIBLE);
        }

        mTVDurationCall = (TextView) findViewById(R.id.tvDurationCall);
        mTVDurationCall.setText("00:00");

        mBTSwitchSpeaker = (ImageButton) findViewById(R.id.btLoudspeaker);
        mBTSwitchSpeaker.setOnClickListener(mBTSwitchSpeakerOnClickListener);

        mBTMuteMic = (ImageButton) findViewById(R.id.btMuteMic);
        mBTMuteMic.setOnClickListener(mBTMuteMicOnClickListener);

        // Starts in the ringing layout, with controls and duration hidden until the call connects.
        redisplayLayout(true);
        // Receiver and timer start here and are both stopped in onDestroy.
        registerReceivers();
        mTimerCalling.start();

    }

    private void initVideoRender() {
        mGlSurfaceView = (GLSurfaceView) findViewById(R.id.glview_call);
        // Keeping the EGL context over a pause lets the renderers survive pause and resume;
        // keep-screen-on holds the display on during the call.
        mGlSurfaceView.setPreserveEGLContextOnPause(true);
        mGlSurfaceView.setKeepScreenOn(true);
        VideoRendererGui.setView(mGlSurfaceView, new Runnable() {
            @Override
            public void run() {
            }
        });
        // Geometry is in percent of the GL view: the remote view fills it, and the local view also
        // starts full size before shrinking into a corner when remote video arrives. The last
        // argument mirrors only the local view.
        mRemoteRender = VideoRendererGui.create(
                BBChatVideoConst.REMOTE_X, BBChatVideoConst.REMOTE_Y,
                BBChatVideoConst.REMOTE_WIDTH, BBChatVideoConst.REMOTE_HEIGHT,
                BBChatVideoConst.SCALING_TYPE, false);
        mLocalRender = VideoRendererGui.create(
                BBChatVideoConst.LOCAL_X_CONNECTING, BBChatVideoConst.LOCAL_Y_CONNECTING,
                BBChatVideoConst.LOCAL_WIDTH_CONNECTING, BBChatVideoConst.LOCAL_HEIGHT_CONNECTING,
                BBChatVideoConst.SCALING_TYPE, true);
    }

    /**
     * true gives the ringing layout (controls and duration hidden, answer shown only to the
     * callee); false gives the in-call layout with controls and duration and no answer button.
     */
    private void redisplayLayout(boolean isCalling) {
        if (isCalling) {
            mLNLayoutControlBT.setVisibility(View.GONE);
            mTVDurationCall.setVisibility(View.GONE);
            if (mIsCaller) {
                mBTAnswer.setVisibility(View.GONE);
            } else {
                mBTAnswer.setVisibility(View.VISIBLE);
            }
        } else {
            mLNLayoutControlBT.setVisibility(View.VISIBLE);
            mTVDurationCall.setVisibility(View.VISIBLE);
            mBTAnswer.setVisibility(View.GONE);
        }
    }

    /**
     * Formats mCallDuration seconds and re-posts itself each second while both ends are ready. For
     * example, 75 gives "01:15", and 3725 is 1 h, 2 min and 5 s, shown as "1:02:05". Once the
     * count is below 2 it shows the last value and stops.
     */
    private final Runnable mCallingRunnable = new Runnable() {
        @Override
        public void run() {
            int hours = mCallDuration / 3600;
            int minutes = (mCallDuration % 3600) / 60;
            int seconds = mCallDuration % 60;
            String time = hours > 0
                    ? String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds)
                    : String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
            mTVDurationCall.setText(time);

            // The increment comes after display, so the first run shows "00:00" and counting
            // starts from there.
            if (mCallReadyCount > 1) {
                mCallDuration++;
                mCallingHandler.postDelayed(mCallingRunnable, 1000);
            }

        }
    };

    /**
     * The timer calls this only while mCallDuration is 0, and the first run raises it to 1 before
     * the next tick, so no second clock is started.
     */
    private void showCallDuration() {

        mCallingHandler = new Handler();
        mCallingHandler.postDelayed(mCallingRunnable, 0);
    }

    private View.OnClickListener mBTMuteMicOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sets the system microphone mute to the opposite of mIsMute, picks the icon for the
            // new state, then stores that state.
            AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
            audioManager.setMicrophoneMute(!mIsMute);
            if (!mIsMute) {
                mBTMuteMic.setImageResource(R.drawable.ic_call_mic_off);
            } else {
                mBTMuteMic.setImageResource(R.drawable.ic_call_mic_on);
            }
            mIsMute = !mIsMute;
        }
    };

    private View.OnClickListener mBTEndCallOnClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // finish alone sends no end-call code, so the partner is told first; onDestroy then
            // releases the client.
            sendMessageEndCall();
            finish();
        }
    };

    private View.OnClickListener mBTAnswerOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The callee's client is created only here, together with the switch to the in-call
            // layout.
            if (!mIsCaller) {
                start();
                redisplayLayout(false);
            }
        }
    };

    private View.OnClickListener mBTSwitchSpeakerOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The icon is chosen from the old state: turning the loudspeaker off shows the off
            // icon, and turning it on shows the on icon.
            AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
            audioManager.setSpeakerphoneOn(!mIsLoudSpeaker);
            if (mIsLoudSpeaker) {
                mBTSwitchSpeaker.setImageResource(R.drawable.ic_call_speaker_off);
            } else {
                mBTSwitchSpeaker.setImageResource(R.drawable.ic_call_speaker_on);
            }
            mIsLoudSpeaker = !mIsLoudSpeaker;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back also tells the partner the call ended before the default key handling runs.
            sendMessageEndCall();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void start() {
        SharedPreferences preferences = BBChatSetting.getInstance(this).getPreferences();
        mIceServerInfo = preferences.getString(BBChatVideoConst.KEY_ICESERVER_STR, "");
        // Any stored non-empty ICE info is used directly; otherwise the dialog is shown and
        // initWebRtc runs after the fetch returns.
        if (mIceServerInfo != null && !mIceServerInfo.equals("")) {
            initWebRtc(true);
        } else {
            mProgressGetIceServer.show();
            getIceServersInfo();
        }
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter("BROADCAST_NEW_MESSAGE_ARRIVED");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it; older versions have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mHandleMessageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mHandleMessageReceiver, filter);
        }
    }

    /**
     * Runs on the worker thread from getIceServersInfo: it posts the ICE service form, caches the
     * response in preferences, then returns to the UI thread to continue setup.
     */
    private Runnable getIceServersRunnable = new Runnable() {
        @Override
        public void run() {
            List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
            postParameters.add(new BasicNameValuePair("ident", BBChatVideoConst.XIRSYS_IDENT));
            postParameters.add(new BasicNameValuePair("secret", BBChatVideoConst.XIRSYS_SECRET));
            postParameters.add(new BasicNameValuePair("domain", BBChatVideoConst.XIRSYS_DOMAIN));
            postParameters.add(new BasicNameValuePair("application", BBChatVideoConst.XIRSYS_APPLICATION));
            postParameters.add(new BasicNameValuePair("room", BBChatVideoConst.XIRSYS_ROOM));
            postParameters.add(new BasicNameValuePair("secure", BBChatVideoConst.XIRSYS_SECURE));

            // Blocking network call; it must stay off the main thread.
            mIceServerInfo = requestHttpPOST(BBChatVideoConst.XIRSYS_URL_POST_ICESERVER, postParameters);
            Log.d(TAG, "Ice servers info received");
            if (mIceServerInfo != null) {
                SharedPreferences preferences = BBChatSetting.getInstance(BBChatVideoActivity.this).getPreferences();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(BBChatVideoConst.KEY_ICESERVER_STR, mIceServerInfo);
                editor.commit();
            }
            // Setup continues only if the dialog is still showing, so once the dialog is gone the
            // call is not started from here.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mProgressGetIceServer != null && mProgressGetIceServer.isShowing()) {
                        mProgressGetIceServer.dismiss();
                        initWebRtc(true);
                    }
                }
            });

        }

        // Sends the parameters form-encoded as UTF-8 with 10-second connect and read timeouts. It
        // returns the response body, or an empty string when there is no body or an encoding or IO
        // error occurs.
        private String requestHttpPOST(String url, List<NameValuePair> params) {
            String result = "";
            HttpPost postRequest = new HttpPost(url);
            BasicHttpParams nParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(nParams, 10000);
            HttpConnectionParams.setSoTimeout(nParams, 10000);
            postRequest.setParams(nParams);
            AndroidHttpClient httpClient = AndroidHttpClient.newInstance("USER_AGENT_REQUEST_JSON");

            try {
                UrlEncodedFormEntity form = new UrlEncodedFormEntity(params, "UTF-8");
                postRequest.setEntity(form);

                HttpResponse responsePOST;
                responsePOST = httpClient.execute(postRequest);

                HttpEntity resEntity = responsePOST.getEntity();

                if (resEntity != null) {
                    result = EntityUtils.toString(resEntity);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The client is closed on every path, failures included.
                httpClient.close();
                httpClient.getConnectionManager().shutdown();
            }
            return result;
        }
    };

    private void getIceServersInfo() {
        Thread getIceServerThread = new Thread(getIceServersRunnable);
        getIceServerThread.start();
    }

    /**
     * The endpoint joins host and port with a colon. The Point starts at 320x240, but getSize
     * overwrites it with the display size that goes into the parameters. The client gets the ICE
     * info, this activity as listener and the renderer's EGL context, and its callbacks then drive
     * the call.
     */
    private void initWebRtc(boolean isEnableVideoCall) {
        mIsEnableVideoCall = isEnableVideoCall;
       
        String endPoint = BBChatVideoConst.WEBRTC_HOST + ":" + BBChatVideoConst.WEBRTC_PORT;
        Point displaySize = new Point(320, 240);
        getWindowManager().getDefaultDisplay().getSize(displaySize);
        BBPeerConnectionParameters params = new BBPeerConnectionParameters(
                isEnableVideoCall, false, displaySize.x, displaySize.y, 30, 1,
                BBChatVideoConst.VIDEO_CODEC_VP9, true, 1, BBChatVideoConst.AUDIO_CODEC_OPUS, true);
        mWebRtcClient = new BBWebRtcClient(mIceServerInfo, this, endPoint, params, VideoRendererGui.getEGLContext());
    }

    /**
     * All three callbacks are empty, so control-code sends are fire-and-forget.
     */
    private BBMessagingEngineInterface.OnMessageSendResultListener messageSendResultListener = new BBMessagingEngineInterface.OnMessageSendResultListener() {
        @Override
        public void onMessageCreated(BBChatSignalMessage newMessage) {
        }

        @Override
        public void onMessagePublishStarted(BBChatSignalMessage msg) {
        }

        @Override
        public void onFailure(Error error) {
        }
    };

    /**
     * answer to caller
     */
    private void answer(String callerId) throws JSONException {
        // Does nothing if the client has not been created yet.
        if (mWebRtcClient != null)
            mWebRtcClient.sendMessage(callerId, "init", null);
    }

    /**
     * Passes the readiness count to the client's teardown, then drops the client and renderer
     * references; errors during teardown are printed and ignored.
     */
    private void endCall() {
        if (mWebRtcClient != null) {
            try {
                mWebRtcClient.onDestroy(mCallReadyCount);
                mWebRtcClient = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mGlSurfaceView = null;
        mLocalRender = null;
        mRemoteRender = null;
    }

    private void startCam() {
        notifiUser("startCam");
        if (mWebRtcClient != null) {
            mWebRtcClient.start("" + mCallId);
        }
    }

    /**
     * Called when this side's call id is known. Example: user "u1" with call id "c9" sends
     * marker$u1$access_code$c9 to the conversation, and the partner's receiver reads "c9" from it.
     */
    @Override
    public void onCallReady(String callId) {
        notifiUser("onCallReady");
        mCallId = callId;

        // Send message to conversation partner for answer this call
        String code = BBChatVideoUtils.createCodeAcess(BBApp.getCurrentUserId(this), callId);

        BBMessagingEngine.getInstance(this).sendTextMessageNonSaveDB(mConversationId, code, messageSendResultListener);
        startCam();
        // Counts this side as ready; the partner's code adds the second.
        mCallReadyCount++;
        mFlagRelease++;

    }

    @Override
    public void onStatusChanged(final PeerConnection.IceConnectionState iceConnectionState, final String newStatus) {
        notifiUser(newStatus);
        // Only DISCONNECTED ends the call; other ICE states are only shown as toasts.
        if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
            sendMessageEndCall();
            finish();
        }
    }

    @Override
    public void onLocalStream(MediaStream localStream) {
        // Only the first video track is drawn; a stream with no video tracks draws nothing.
        if (localStream.videoTracks != null && localStream.videoTracks.size() > 0) {
            localStream.videoTracks.get(0).addRenderer(new VideoRenderer(mLocalRender));
            VideoRendererGui.update(mLocalRender,
                    BBChatVideoConst.LOCAL_X_CONNECTING, BBChatVideoConst.LOCAL_Y_CONNECTING,
                    BBChatVideoConst.LOCAL_WIDTH_CONNECTING, BBChatVideoConst.LOCAL_HEIGHT_CONNECTING,
                    BBChatVideoConst.SCALING_TYPE, true);
        }
    }

    @Override
    public void onAddRemoteStream(MediaStream remoteStream, int endPoint) {
        notifiUser("update remote stream");
        if (remoteStream.videoTracks != null && remoteStream.videoTracks.size() > 0) {
            remoteStream.videoTracks.get(0).addRenderer(new VideoRenderer(mRemoteRender));
            VideoRendererGui.update(mRemoteRender,
                    BBChatVideoConst.REMOTE_X, BBChatVideoConst.REMOTE_Y,
                    BBChatVideoConst.REMOTE_WIDTH, BBChatVideoConst.REMOTE_HEIGHT,
                    BBChatVideoConst.SCALING_TYPE, true);
            // Once remote video arrives, the remote view fills the screen and the local preview
            // moves into a 25% inset from 72% to 97% on both axes.
            VideoRendererGui.update(mLocalRender,
                    BBChatVideoConst.LOCAL_X_CONNECTED, BBChatVideoConst.LOCAL_Y_CONNECTED,
                    BBChatVideoConst.LOCAL_WIDTH_CONNECTED, BBChatVideoConst.LOCAL_HEIGHT_CONNECTED,
                    BBChatVideoConst.SCALING_TYPE, true);

        }
    }

    @Override
    public void onRemoveRemoteStream(int endPoint) {
        notifiUser("Disconnected");
        // Restores the full-size local view, then tells the partner the call ended before closing.
        VideoRendererGui.update(mLocalRender,
                BBChatVideoConst.LOCAL_X_CONNECTING, BBChatVideoConst.LOCAL_Y_CONNECTING,
                BBChatVideoConst.LOCAL_WIDTH_CONNECTING, BBChatVideoConst.LOCAL_HEIGHT_CONNECTING,
                BBChatVideoConst.SCALING_TYPE, true);

        sendMessageEndCall();
        finish();
    }

    private void notifiUser(final String msg) {
        // Posting to the UI thread lets this be called from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(BBChatVideoActivity.this, "" + msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context mContext, Intent intent) {
            String newMessage = intent.getStringExtra("conversationId");
            newMessage = intent.getStringExtra("fromUserId");
            // Only the notificationMessage extra is used, because each read overwrites the one
            // before.
            newMessage = intent.getStringExtra("notificationMessage");

            // A partner access code (one carrying this user's own id is rejected) records the
            // partner's call id and counts it as ready. The caller then switches to the in-call
            // layout, while the callee switches when it taps answer.
            if (BBChatVideoUtils.isCodeAccess(newMessage, BBApp.getCurrentUserId(BBChatVideoActivity.this))) {
                mAnswerId = BBChatVideoUtils.getCodeAccess(newMessage);
                mCallReadyCount++;
                Toast.makeText(BBChatVideoActivity.this, "Received code: " + mAnswerId, Toast.LENGTH_SHORT).show();
                if (mIsCaller) {
                    redisplayLayout(false);
                }
            } else if (BBChatVideoUtils.isCodeEndCall(newMessage)) {
                finish();
            }
        }
    };

    private void sendMessageEndCall() {
        // Produces marker$uid$End call, which the partner's isCodeEndCall recognizes.
        String code = BBChatVideoUtils.createCodeEndCallVideo(BBApp.getCurrentUserId(this));
        BBMessagingEngine.getInstance(this).sendTextMessageNonSaveDB(mConversationId, code, messageSendResultListener);
    }

    /**
     * One-shot guard so the caller sends "init" only once.
     */
    int count = 0;
    /**
     * Runs for 40 seconds with a tick each second. Each tick lets the caller answer once both ends
     * are ready and the partner id is known, and starts the duration clock if it has not started.
     */
    private CountDownTimer mTimerCalling = new CountDownTimer(40000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            if (mIsCaller && mCallReadyCount >= 2 && !mAnswerId.equals("") && count == 0) {
                count++;
                try {
                    answer(mAnswerId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (mCallReadyCount > 1 && mCallDuration == 0) {
                showCallDuration();
            }
        }

        @Override
        public void onFinish() {
            // Ends the call only if both ends never became ready within 40 seconds; a connected
            // call goes on after the timer expires.
            if (mCallReadyCount < 2) {
                notifiUser("Timeout");
                sendMessageEndCall();
                finish();
            }
        }
    };

}
