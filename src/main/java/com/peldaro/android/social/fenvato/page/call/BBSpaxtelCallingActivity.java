/*
 * Drives an outgoing voice-call screen. It parses a contact passed as JSON in the intent, asks the
 * SIP manager singleton to dial that contact's main number, and reacts to the manager's invite
 * callbacks. While the call rings, one handler cycles the calling dots every 500 ms; once the call
 * connects, a second handler ticks a per-second duration counter. The flags mIsRinging and
 * mIsCalling are shared by both loops and by endCall, and they decide whether to keep posting or
 * to tear down. The mute, speaker and keypad controls forward toggles and DTMF tones to the same
 * manager, using the cached session id.
 */
package com.peldaro.android.social.fenvato.page.call;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvato.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.peldaro.android.social.fenvato.call.voip.BBPortSIPEventListener;
import com.peldaro.android.social.fenvato.call.voip.BBPortSIPManager;
import com.peldaro.android.social.fenvato.common.BBUriDeserializer;
import com.peldaro.android.social.fenvato.common.BBUtils;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.model.call.BBContactItem;
import com.peldaro.android.util.Utils;

import java.lang.reflect.Type;
import java.util.Locale;

import junit.framework.Assert;

public class BBSpaxtelCallingActivity extends BBCommonActivity {

    /**
     * Intent extra key whose value must be a JSON-serialised BBContactItem; onCreate asserts that
     * it parses to a non-null object.
     */
    public static final String EXTRA_CONTACT_ITEM = "extra_contact_item";

    private ViewGroup mVGRoot;
    private TextView mTVStatus;
    private TextView mTVNetworkQuality;
    private TextView mTVName;
    private TextView mTVPhoneNo;
    private ViewGroup mVGCallingDots;
    private ViewGroup mVGMuteMicrophone;
    private ViewGroup mVGKeypad;
    private ViewGroup mVGMuteSpeaker;
    private TextView mTVDurationCall;
    private ImageButton mIBEndCalling;
    private ViewGroup mVGBottom;
    private BBSpaxtelKeypadView mVGSpaxtelKeypad;
    /**
     * Pixel height that the keypad is sized to and slid by. It is computed in updatePosition and
     * stays 0 until the window first gains focus.
     */
    private int mVGSpaxtelKeypadHeight;

    private TextView mTVMuteMicrophone;
    private TextView mTVMuteSpeaker;

    private BBContactItem mContactItem;
    /**
     * The ringing loop keeps reposting itself while this is true; onInviteConnected, endCall and
     * onDestroy clear it.
     */
    private boolean mIsRinging = true;
    /**
     * Set only once the call connects. endCall uses it as a two-stage switch: the first call only
     * clears it, and the teardown branch runs when endCall is reached with it false.
     */
    private boolean mIsCalling = false;
    /**
     * Number of dots to show on the next ringing tick.
     */
    private int mIndex = 0;
    /**
     * Session id captured in onInviteTrying and used for DTMF; it stays 0 until that callback
     * arrives.
     */
    private long mSessionId;

    private boolean mIsKeypadShowing = false;

    private boolean mMuteMicrophone = false;
    private boolean mMuteSpeaker = false;

    /**
     * Elapsed seconds. It is shown first and incremented afterwards, so the first display reads
     * 00:00:00.
     */
    private int mCallDuration = 0;

    private static final long CALLING_ANIMATE_DURATION = 500;
    private static final int CALLING_DOT_COUNT = 5;

    private Handler mRingingHandler;
    private final Runnable mAnimateRingingRunnable = new Runnable() {

        @Override
        public void run() {

            int i;
            // Dots are looked up by the string tags "1" to "5" inside mVGCallingDots. Tags
            // 1..mIndex are shown and the rest are hidden, so the row grows left to right.
            for(i=1; i<=mIndex; i++) {
                View view = BBUtils.getInstance(BBSpaxtelCallingActivity.this).getViewByTag(mVGCallingDots, String.valueOf(i));
                if (view != null && view instanceof ImageView) {
                    ImageView ivDot = (ImageView)view;
                    ivDot.setVisibility(View.VISIBLE);
                }
            }

            for(i=mIndex+1; i<=CALLING_DOT_COUNT; i++) {
                View view = BBUtils.getInstance(BBSpaxtelCallingActivity.this).getViewByTag(mVGCallingDots, String.valueOf(i));
                if (view != null && view instanceof ImageView) {
                    ImageView ivDot = (ImageView)view;
                    ivDot.setVisibility(View.INVISIBLE);
                }
            }

            // The index runs 0,1,...,6 and then wraps to 0, giving a seven-tick cycle: an empty
            // row, then one to five dots, with the full row held for two ticks because a count of
            // 6 still only reaches dot 5.
            mIndex = (mIndex <= CALLING_DOT_COUNT) ? mIndex + 1 : 0;

            // The loop stops as soon as ringing ends; the final pass hides every dot and hands
            // over to the duration counter.
            if (mIsRinging) {
                mRingingHandler.postDelayed(mAnimateRingingRunnable, CALLING_ANIMATE_DURATION);
            } else {
                for(i=1; i<=CALLING_DOT_COUNT; i++) {
                    View view = BBUtils.getInstance(BBSpaxtelCallingActivity.this).getViewByTag(mVGCallingDots, String.valueOf(i));
                    if (view != null && view instanceof ImageView) {
                        ImageView ivDot = (ImageView)view;
                        ivDot.setVisibility(View.INVISIBLE);
                    }
                }
                showCallDuration();
            }
        }
    };

    private Handler mCallingHandler;
    private final Runnable mCallingRunnable = new Runnable() {

        @Override
        public void run() {
            // Example: 3725 seconds gives 1 hour, 2 minutes (125 / 60) and 5 seconds, which
            // displays as "01:02:05".
            int hours = mCallDuration / 3600;
            int minutes = (mCallDuration % 3600) / 60;
            int seconds = mCallDuration % 60;

            String timeString = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
            mTVDurationCall.setText(timeString);

            // While connected, the counter reposts itself every 1000 ms. Once mIsCalling is
            // cleared, the next tick calls endCall instead, and that second endCall takes the
            // teardown branch, so ending a connected call can take up to a second.
            if (mIsCalling) {
                mCallDuration ++;
                mCallingHandler.postDelayed(mCallingRunnable, 1000);
            } else {
                endCall();
            }
        }
    };

    private ViewGroup.OnClickListener mVGMuteMicrophoneClickListener = new ViewGroup.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The UI and the manager are flipped together from the single flag, so the label
            // always names the action the next tap will take.
            mMuteMicrophone = !mMuteMicrophone;
            if (mMuteMicrophone) {
                mTVMuteMicrophone.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_spaxtel_unmute, 0, 0);
                mTVMuteMicrophone.setText(getString(R.string.unmute));
            } else {
                mTVMuteMicrophone.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_spaxtel_mute, 0, 0);
                mTVMuteMicrophone.setText(getString(R.string.mute));
            }
            BBPortSIPManager.getInstance(BBSpaxtelCallingActivity.this).muteMicrophone(mMuteMicrophone);
        }
    };

    private ViewGroup.OnClickListener mVGKeypadClickListener = new ViewGroup.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Showing slides the keypad up from mVGSpaxtelKeypadHeight below to its resting place;
            // hiding slides it back down. fillAfter keeps it at the end position.
            mIsKeypadShowing = !mIsKeypadShowing;
            TranslateAnimation ta;
            if (mIsKeypadShowing) {
                ta = new TranslateAnimation(0, 0, mVGSpaxtelKeypadHeight, 0);
            } else {
                ta = new TranslateAnimation(0, 0, 0, mVGSpaxtelKeypadHeight);
            }
            ta.setDuration(CALLING_ANIMATE_DURATION);
            ta.setFillAfter(true);
            mVGSpaxtelKeypad.startAnimation(ta);
            // On hiding, the typed digits are cleared only after the 500 ms slide finishes, so the
            // text stays visible while the keypad moves out. Clearing fires the text listener with
            // an empty string, which sends no tone.
            if (!mIsKeypadShowing) {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mVGSpaxtelKeypad.initializePhoneNo();
                    }
                }, CALLING_ANIMATE_DURATION);
            }
            startRotateAnimation(mIBEndCalling);
        }
    };

    private ViewGroup.OnClickListener mVGMuteSpeakerClickListener = new ViewGroup.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Both states use the same icon; only the label and the manager's speaker flag change.
            mMuteSpeaker = !mMuteSpeaker;
            if (mMuteSpeaker) {
                mTVMuteSpeaker.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_spaxtel_speaker, 0, 0);
                mTVMuteSpeaker.setText(getString(R.string.unmute_speaker));
            } else {
                mTVMuteSpeaker.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_spaxtel_speaker, 0, 0);
                mTVMuteSpeaker.setText(getString(R.string.mute_speaker));
            }
            BBPortSIPManager.getInstance(BBSpaxtelCallingActivity.this).muteSpeaker(mMuteSpeaker);
        }
    };

    private BBSpaxtelKeypadView.BBSpaxtelKeypadViewListener mVGSpaxtelKeypadListener = new BBSpaxtelKeypadView.BBSpaxtelKeypadViewListener() {

        @Override
        public void onKeypadTextChanged(String text) {
            // Send DTMF for the last entered key
            if (!Utils.isNullOrEmpty(text)) {
                // The keypad reports its whole accumulated text, so only the last character is the
                // new key. For example, "12#" reduces to "#", which maps to tone 11.
                if (text.length() > 1) {
                    String newStr = text.substring(text.length()-1);
                    text = newStr;
                }
                // These codes mirror the keypad's tag scheme, where keys 10 and 11 display as "*"
                // and "#". Any other character must be a digit for Integer.valueOf to parse it.
                if (text.equals("*")) {
                    text = "10";
                } else if (text.equals("#")) {
                    text = "11";
                }
                BBPortSIPManager.getInstance(BBSpaxtelCallingActivity.this).sendDtmf(mSessionId, Integer.valueOf(text));
            }
        }
    };

    private ImageButton.OnClickListener mIBEndCallingClickListener = new ImageButton.OnClickListener() {

        @Override
        public void onClick(View v) {
            // End Call
            endCall();
        }
    };

    //
    // PortSIP
    //
    private BBPortSIPEventListener mPortSipEventListener = new BBPortSIPEventListener() {

        // Fires before connection. The session id cached here is what DTMF uses, and the label
        // shows the value that getNetworkStatistics returns.
        @Override
        public void onInviteTrying(long sessionId) {

            // Cache session Id
            mSessionId = sessionId;

            // Initialize Network Quality
            int lossRate = BBPortSIPManager.getInstance(BBSpaxtelCallingActivity.this).getNetworkStatistics(sessionId);
            mTVNetworkQuality.setText(String.valueOf(lossRate));
        }

        @Override
        public void onInviteConnected(long sessionId) {
            mIsCalling = true;
            mIsRinging = false;
            // Stops the dots loop directly, because its else branch would otherwise also start the
            // duration counter.
            mRingingHandler.removeCallbacks(mAnimateRingingRunnable);

            mTVDurationCall.setVisibility(View.VISIBLE);
            mTVStatus.setVisibility(View.INVISIBLE);
            mVGCallingDots.setVisibility(View.INVISIBLE);

            showCallDuration();
        }

        @Override
        public void onInviteClosed(long sessionId) {
            endCall();
        }

        @Override
        public void onInviteFailure(long sessionId, String reason, int code) {
            endCall();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The contact is parsed before setContentView, with a Uri adapter registered so Uri fields
        // deserialise; the UI code reads mContactItem.displayName and its main phone number.
        super.onCreate(savedInstanceState);

        // Extract contact item
        String json = getIntent().getStringExtra(EXTRA_CONTACT_ITEM);
        Gson gson = new GsonBuilder().registerTypeAdapter(Uri.class, new BBUriDeserializer()).create();
        Type type = new TypeToken<BBContactItem>(){}.getType();
        mContactItem = gson.fromJson(json, type);
        Assert.assertTrue(mContactItem != null);
        setContentView(R.layout.activity_spaxtel_calling);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the ringing loop, guarded because the handler is created in animateRinging.
        mIsRinging = false;
        if (mRingingHandler != null) {
            mRingingHandler.removeCallbacks(mAnimateRingingRunnable);
        }

        // The same two-stage rule as endCall: a connected call only has its flag cleared here, and
        // the manager is destroyed directly only when no call was connected.
        if (mIsCalling) {
            mIsCalling = false;
        } else {
            // Destroy PortSIP Manager
            BBPortSIPManager.getInstance(this).destroyManager();
        }
    }

    @Override
    public boolean supportOffline() {
        return false;
    }

    @Override
    protected void initUI() {

        // The lookups must run before startCalling, because the invite callbacks and both handler
        // loops write to these views.
        mVGRoot = (ViewGroup) findViewById(R.id.vgRoot);
        mTVStatus = (TextView) findViewById(R.id.tvCalling);
        mTVNetworkQuality = (TextView) findViewById(R.id.tvNetworkQuality);

        mTVName = (TextView) findViewById(R.id.tvName);
        mTVName.setText(mContactItem.displayName);

        mTVPhoneNo = (TextView) findViewById(R.id.tvPhoneNo);
        mTVPhoneNo.setText(mContactItem.getMainPhoneNo());

        mVGCallingDots = (ViewGroup) findViewById(R.id.vgCallingDots);

        mVGMuteMicrophone = (ViewGroup) findViewById(R.id.vgMuteMicrophone);
        mVGMuteMicrophone.setOnClickListener(mVGMuteMicrophoneClickListener);

        mVGKeypad = (ViewGroup) findViewById(R.id.vgKeypad);
        mVGKeypad.setOnClickListener(mVGKeypadClickListener);

        mVGMuteSpeaker = (ViewGroup) findViewById(R.id.vgMuteSpeaker);
        mVGMuteSpeaker.setOnClickListener(mVGMuteSpeakerClickListener);

        mIBEndCalling = (ImageButton) findViewById(R.id.ibEndCalling);
        mIBEndCalling.setOnClickListener(mIBEndCallingClickListener);

        mVGBottom = (ViewGroup) findViewById(R.id.vgBottom);

        mVGSpaxtelKeypad = (BBSpaxtelKeypadView) findViewById(R.id.vgSpaxtelKeypad);
        // Kept invisible until updatePosition has parked it off-screen, which avoids a flash at
        // its laid-out position.
        mVGSpaxtelKeypad.setVisibility(View.INVISIBLE);
        mVGSpaxtelKeypad.setListener(mVGSpaxtelKeypadListener);

        mTVMuteMicrophone = (TextView) findViewById(R.id.tvMuteMicrophone);
        mTVMuteSpeaker = (TextView) findViewById(R.id.tvMuteSpeaker);
        mTVDurationCall = (TextView) findViewById(R.id.tvDurationCall);
        mTVDurationCall.setVisibility(View.GONE);

        // Dialling starts only after every view and listener is wired.
        startCalling();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on every focus change, gain or loss, because view positions are only reliable once
        // the window has been laid out.
        updatePosition();
    }

    private void updatePosition() {

        // Update keypad position
        int pos1[] = new int[2];
        mVGRoot.getLocationInWindow(pos1);
        int pos2[] = new int[2];
        mVGBottom.getLocationInWindow(pos2);
        // Check whether values are valid or not
        if (pos1 != null && pos2 != null) {
            // The keypad height is the vertical gap from the top of the root to the top of the
            // bottom bar. For example, root at y=0 and bar at y=1500 gives a keypad 1500 px tall.
            mVGSpaxtelKeypadHeight = pos2[1] - pos1[1];
        }
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mVGSpaxtelKeypad.getLayoutParams();
        rlp.height = mVGSpaxtelKeypadHeight;
        mVGSpaxtelKeypad.setLayoutParams(rlp);
        // A zero-length translation with fillAfter parks the keypad a full height down, out of
        // view, unless it is showing. It is made visible only after that, so it does not flash in place.
        TranslateAnimation ta = new TranslateAnimation(0, 0, 0, mIsKeypadShowing ? 0 : mVGSpaxtelKeypadHeight);
        ta.setDuration(0);
        ta.setFillAfter(true);
        mVGSpaxtelKeypad.startAnimation(ta);
        // The 1000 ms delay gives the zero-length animation time to apply before the keypad
        // becomes visible.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mVGSpaxtelKeypad.setVisibility(View.VISIBLE);
            }
        }, 1000);
    }

    private void startCalling() {
        // Animate calling dots
        animateRinging();
        // Start calling after PortSIPManager has registered
        Assert.assertTrue(BBPortSIPManager.getInstance(this).isRegistered());
        BBPortSIPManager.getInstance(this).setEventListener(mPortSipEventListener);
        long sessionId = BBPortSIPManager.getInstance(this).call(mContactItem.getMainPhoneNo());
        // A non-positive session id means the call was not placed; the dialog's button only
        // dismisses it.
        if (sessionId <= 0) {
            // Show call failure dialog
            showDialogCallFailure(getResources().getString(R.string.msg_call_failure_title), getResources().getString(R.string.msg_call_failure_msg));
        }
    }

    private void animateRinging() {
        mRingingHandler = new Handler();
        // The first dot tick comes 500 ms after dialling starts.
        mRingingHandler.postDelayed(mAnimateRingingRunnable, CALLING_ANIMATE_DURATION);
    }

    private void showCallDuration() {
        mCallingHandler = new Handler();
        // The first tick runs at once, so 00:00:00 shows immediately.
        mCallingHandler.postDelayed(mCallingRunnable, 0);
    }

    private void endCall() {
        // In the first stage of a connected call this only clears the flag, and the duration loop
        // then calls back into the teardown branch on its next tick.
        if (mIsCalling) {
            mIsCalling = false;
        } else {
            // Destroy PortSIP Manager
            BBPortSIPManager.getInstance(this).destroyManager();

            mIsRinging = false;
            // mRingingHandler is always set here because startCalling creates it before any
            // callback can arrive.
            mRingingHandler.removeCallbacks(mAnimateRingingRunnable);
            mTVStatus.setText(getString(R.string.call_ended));
            // The "call ended" status stays on screen for 2 seconds before the activity closes.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Completely finish current activity without animation
                    finishWithoutAnimation();
                }
            }, 2000);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // Back key ends the call
            endCall();
        }
        // The key is still passed to the superclass after endCall, so default back handling also
        // applies.
        return super.onKeyDown(keyCode, event);
    }

    private void showDialogCallFailure(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setNegativeButton(getResources().getString(R.string.international_call_ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    private void startRotateAnimation(ImageButton imgbt) {
        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        // Repeats without limit, so the posted clearAnimation after 1000 ms is what ends the spin.
        rotation.setRepeatCount(Animation.INFINITE);
        imgbt.startAnimation(rotation);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                imgbt.clearAnimation();
            }
        }, 1000);
    }
}
