/*
 * Wraps one PortSIP SDK instance so the app can register a SIP account and place, control and end
 * one outgoing call. Building the singleton creates the SDK and binds BBPortSIPService through a
 * ServiceConnection, and later getInstance calls rebind if destroyManager unbound it. SDK events
 * go first to an internal forwarding listener that tracks the registered flag and passes a subset
 * on to the app's listener. That forwarder is installed only once setEventListener gets a non-null
 * listener, so the required order is: setEventListener, then register, then wait for
 * onRegisterSuccess before calling call, sendDtmf or hangUp, which return early while the flag is
 * false.
 */
package com.peldaro.android.social.fenvato.call.voip;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.widget.Toast;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.BBAppResources;
import com.peldaro.android.social.fenvato.common.BBConst;
import com.peldaro.android.social.fenvato.common.phoneno.BBPhoneNormalizer;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.call.BBSpaxtelAccountItem;
import com.peldaro.android.util.Network;
import com.peldaro.android.util.Utils;
import com.portsip.PortSipSdk;

import java.util.Random;

import junit.framework.Assert;

public class BBPortSIPManager {

    /**
     * Passed to sendDtmf as the tone duration for every digit sent.
     */
    private static final int DTMF_DURATION = 160;
    /**
     * Registration expiry value and retry count passed to registerServer.
     */
    private static final int SIP_EXPIRE_TIME = 90;
    private static final int SIP_EXPIRE_RETRY_COUNT = 3;

    private static BBPortSIPManager instance;

    private Context mContext;
    private PortSipSdk mPortSIPSDK;
    private Intent mSIPServiceIntent;
    private BBPortSIPService mPortSIPService = null;
    private MyServiceConnection mServiceConnection = null;
    private BBPortSIPEventListener mEventListener;
    /**
     * Set only by the forwarder's register callbacks and cleared by destroyManager; register
     * itself does not set it.
     */
    private boolean mSIPRegistered = false;
    /**
     * The last positive session id returned by call, and the one destroyManager hangs up; it stays
     * 0 until a call succeeds.
     */
    private long mCurrentSessionId = 0;

    /**
     * The listener actually given to the SDK; each override reads mEventListener at event time, so
     * swapping the app listener takes effect without re-registering.
     */
    private BBPortSIPEventListener mMyEventListener = new BBPortSIPEventListener() {
        @Override
        public void onRegisterFailure(String reason, int code) {
            mSIPRegistered = false;
            if (mEventListener != null) mEventListener.onRegisterFailure(reason, code);
        }

        @Override
        public void onRegisterSuccess(String reason, int code) {
            mSIPRegistered = true;
            if (mEventListener != null) mEventListener.onRegisterSuccess(reason, code);
        }

        @Override
        public void onInviteTrying(long sessionId) {
            if (mEventListener != null) mEventListener.onInviteTrying(sessionId);
        }

        @Override
        public void onInviteRinging(long sessionId, String statusText, int statusCode) {
            if (mEventListener != null) mEventListener.onInviteRinging(sessionId, statusText, statusCode);

        }

        @Override
        public void onInviteAnswered(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo) {
            if (mEventListener != null)
                mEventListener.onInviteAnswered(sessionId, callerDisplayName, caller, calleeDisplayName, callee, audioCodecs, videoCodecs, existsAudio, existsVideo);
        }

        // Overridden empty, so media updates are not forwarded even though the app listener could
        // handle them.
        @Override
        public void onInviteUpdated(long sessionId, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo) {

        }

        @Override
        public void onInviteConnected(long sessionId) {
            if (mEventListener != null) mEventListener.onInviteConnected(sessionId);
        }

        @Override
        public void onInviteClosed(long sessionId) {
            if (mEventListener != null) mEventListener.onInviteClosed(sessionId);
        }

        @Override
        public void onInviteFailure(long sessionId, String reason, int code) {
            if (mEventListener != null) mEventListener.onInviteFailure(sessionId, reason, code);
        }

        @Override
        public void onRemoteHold(long sessionId) {
            if (mEventListener != null) mEventListener.onRemoteHold(sessionId);
        }

        @Override
        public void onRemoteUnHold(long sessionId, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo) {
            if (mEventListener != null) mEventListener.onRemoteUnHold(sessionId, audioCodecs, videoCodecs, existsAudio, existsVideo);
        }

        @Override
        public void onRecvDtmfTone(long sessionId, int tone) {
            if (mEventListener != null) mEventListener.onRecvDtmfTone(sessionId, tone);
        }
    };


    ////////////////////////////////////////////////////
    // BBPortSIPManager
    ////////////////////////////////////////////////////
    public static BBPortSIPManager getInstance(Context context) {
        // The first call creates the SDK and binds the service. Later calls replace the context
        // and bind the service again if destroyManager unbound it.
        if (instance == null) instance = new BBPortSIPManager(context);
        instance.setContext(context);
        // A null connection means destroyManager unbound the service, so a fresh connection is
        // made and bound before returning.
        if (instance.mServiceConnection == null) {
            instance.mServiceConnection = instance.new MyServiceConnection();
            context.getApplicationContext().bindService(instance.mSIPServiceIntent, instance.mServiceConnection, Context.BIND_AUTO_CREATE);
        }

        return instance;
    }

    private BBPortSIPManager(Context context) {
        setContext(context);

        initSDK();
    }


    public void setContext(Context context) {
        mContext = context;
    }

    public void setEventListener(BBPortSIPEventListener eventListener) {
        mEventListener = eventListener;
        // A null listener leaves the previous forwarder installed; it then forwards nothing
        // because each of its methods checks for null.
        if (mEventListener != null) {
            mPortSIPSDK.setOnPortSIPEvent(mMyEventListener);
        }
    }


    public void destroyManager() {
        // The service is unbound only after it connected; if it never connected, the connection
        // stays set and getInstance will not rebind.
        if (mPortSIPService != null) {
            mContext.stopService(new Intent(mContext, BBPortSIPService.class));
            mContext.getApplicationContext().unbindService(mServiceConnection);
            mServiceConnection = null;
            mPortSIPService = null;
        }

        mSIPRegistered = false;
        // With no successful call, this passes session id 0 to the SDK.
        if (mPortSIPSDK != null) mPortSIPSDK.hangUp(mCurrentSessionId);
    }


    ////////////////////////////////////////////////////
    // SDK Setup
    ////////////////////////////////////////////////////
    private void initSDK() {
        mPortSIPSDK = new PortSipSdk();
        // mEventListener is still null at construction, so this installs nothing and events stay
        // unhandled until the app sets a listener.
        setEventListener(mEventListener);

        mSIPServiceIntent = new Intent(mContext, BBPortSIPService.class);
        mServiceConnection = new MyServiceConnection();
        // Binding uses the application context so the binding outlives the activity passed in.
        mContext.getApplicationContext().bindService(mSIPServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }


    ////////////////////////////////////////////////////
    // Register
    ////////////////////////////////////////////////////
    public int register(BBSpaxtelAccountItem spaxtelAccountItem) {
        Assert.assertTrue(spaxtelAccountItem != null);

        BBUserItem currUserItem = BBUserItem.getCurrUserItem();
        Assert.assertTrue(currUserItem != null);

        Environment.getExternalStorageDirectory();
        String logPath = BBAppResources.getInstance(mContext).getSIPDirectoryPath();

        Network network = new Network(mContext);
        String localIp = network.getLocalIP(false);
        // nextInt(4940) gives 0 to 4939, so the local SIP port falls in 5060 to 9999.
        int localPort = new Random().nextInt(4940) + 5060;

        // The call manager and SDK are initialized on every register call, not once at
        // construction.
        mPortSIPSDK.CreateCallManager(mContext.getApplicationContext());
        int result = mPortSIPSDK.initialize(0, 4, logPath, 1,
                "PortSIP VoIP SDK for Android", 0, 0);

        // A non-zero init result is returned as-is, so callers get the SDK's error code.
        if (result != 0) {
            Toast.makeText(mContext, "init Sdk Failed", Toast.LENGTH_LONG).show();
            return result;
        }

        int retResult = mPortSIPSDK.setLicenseKey(BBConst.PROD_SIP_LICENSE_KEY);
        // -60087: trial license key, -60086: wrong license key
        if (retResult == -60087) {
            Toast.makeText(mContext, R.string.sip_trial_version_tips, Toast.LENGTH_LONG).show();
        } else if (retResult == -60086) {
            Toast.makeText(mContext, R.string.sip_wrong_lisence_tips, Toast.LENGTH_LONG).show();
            return -1;
        }

        String userName = spaxtelAccountItem.deviceUserName;
        String displayName = currUserItem.getFullName();
        String authName = null;
        String password = spaxtelAccountItem.devicePassword;
        String userDomain = null;
        String sipServer = BBConst.SIP_SERVER_DOMAIN;
        int sipServerPort = BBConst.SIP_PORT;
        String stunServer = null;
        int stunServerPort = -1;
        String outboundServer = null;
        int outboundServerPort = BBConst.SIP_PORT;

        // Null auth name, domain, STUN and outbound server leave those settings to the SDK, and
        // the STUN port -1 goes with the null STUN server.
        result = mPortSIPSDK.setUser(userName, displayName, authName, password,
                localIp, localPort, userDomain,
                sipServer, sipServerPort,
                stunServer, stunServerPort,
                outboundServer, outboundServerPort);

        if (result == 0) {
            setAVArguments(mContext, mPortSIPSDK);
            if (result == 0) {
                // A zero result here only means the request was sent; success arrives later
                // through onRegisterSuccess.
                result = mPortSIPSDK.registerServer(SIP_EXPIRE_TIME, SIP_EXPIRE_RETRY_COUNT);
            }
        }

        return result;
    }

    public boolean isRegistered() {
        return mSIPRegistered;
    }


    public long call(String destNumber) {
        Assert.assertFalse(Utils.isNullOrEmpty(destNumber));
        Assert.assertTrue(mPortSIPSDK != null);
        // Returns -1 without calling the SDK until registration has succeeded.
        if ( !isRegistered() ) return -1;

        // The SDK is given only the digits kept by the phone normalizer, not the raw input.
        String strippedNumber = BBPhoneNormalizer.getInstance(mContext).stripExceptNumbers(destNumber, true);
        long sessionId = mPortSIPSDK.call(strippedNumber, true, false);
        // Only positive ids are kept, so a failed call leaves the previous current session in
        // place.
        if (sessionId > 0) mCurrentSessionId = sessionId;

        return sessionId;
    }

    public void muteMicrophone(boolean toBeMute) {
        Assert.assertTrue(mPortSIPSDK != null);
        mPortSIPSDK.muteMicrophone(toBeMute);
    }

    public void muteSpeaker(boolean toBeMute) {
        Assert.assertTrue(mPortSIPSDK != null);
        mPortSIPSDK.setLoudspeakerStatus(toBeMute);
    }

    public int sendDtmf(long sessionId, int digit) {
        Assert.assertTrue(mPortSIPSDK != null);
        Assert.assertTrue(sessionId >= 0);
        // Not registered gives -1, while hangUp below gives 0 in the same case.
        if ( !isRegistered() ) return -1;
        return mPortSIPSDK.sendDtmf(sessionId, 0, digit, DTMF_DURATION, true);
    }

    public int hangUp(long sessionId) {
        Assert.assertTrue(mPortSIPSDK != null);
        Assert.assertTrue(sessionId >= 0);
        if ( !isRegistered() ) return 0;
        return mPortSIPSDK.hangUp(sessionId);
    }


    public int getNetworkStatistics(long sessionId) {
        Assert.assertTrue(mPortSIPSDK != null);

        final int netStatCount = 7;
        final int quality = 3;

        int[] stat = new int[netStatCount];
        // The SDK fills the seven-element array, and only the element at index 3, which the code
        // names quality, is returned.
        mPortSIPSDK.getNetworkStatistics(sessionId, stat);

        return stat[quality];
    }

    ////////////////////////////////////////////////////
    // Misc.
    ////////////////////////////////////////////////////
    private void setAVArguments(Context context, PortSipSdk sdk) {

        // Audio Codec
        sdk.addAudioCodec(9);
        sdk.addAudioCodec(18);
        sdk.addAudioCodec(98);
        sdk.addAudioCodec(99);
        sdk.addAudioCodec(3);
        sdk.addAudioCodec(8);
        sdk.addAudioCodec(0);
        sdk.addAudioCodec(100);
        sdk.addAudioCodec(102);
        sdk.addAudioCodec(97);
        sdk.addAudioCodec(103);
        sdk.addAudioCodec(104);
        sdk.addAudioCodec(105);
        sdk.addAudioCodec(101);

        // Video Codec
        sdk.clearVideoCodec();
        sdk.addVideoCodec(34);
        sdk.addVideoCodec(115);
        sdk.addVideoCodec(125);
        sdk.addVideoCodec(120);

        //--Audio Settings
        sdk.enableVAD(true);
        sdk.enableAEC(1);
        sdk.enableANS(1);
        sdk.enableAGC(1);
        sdk.enableCNG(true);

        //--Reliable Provisional
        sdk.enableReliableProvisional(true);

        //--Audio/Video Device
        sdk.setLoudspeakerStatus(false);
        sdk.setVideoDeviceId(0);
        sdk.setVideoOrientation(270);

    }


    /**
     * Tracks the bound BBPortSIPService; the field it sets is what destroyManager checks before
     * stopping and unbinding.
     */
    private class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast works only because BBPortSIPService returns its MyBinder from onBind; any
            // other binder would throw ClassCastException.
            BBPortSIPService.MyBinder myBinder = (BBPortSIPService.MyBinder) iBinder;
            mPortSIPService = myBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mPortSIPService = null;
        }
    }

}
