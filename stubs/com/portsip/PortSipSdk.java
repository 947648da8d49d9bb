package com.portsip;

import android.content.Context;

/**
 * Stand-in for the PortSIP SDK (native SIP engine, not available here): only the members the app
 * calls. There is no licence server and no SIP engine: setLicenseKey always refuses with the
 * SDK's wrong-licence code, and everything that needs a licence (user, registration, calls)
 * refuses too. No SIP event is ever reported.
 */
public class PortSipSdk {

	/*
	 * Answer for a licence key the SDK does not accept
	 */
	private static final int ECoreWrongLicenseKey = -60086;

	private OnPortSIPEvent mEventListener;

	public void setOnPortSIPEvent(OnPortSIPEvent listener) {
		mEventListener = listener;
	}

	public void CreateCallManager(Context context) {
	}

	public int initialize(int transport, int logLevel, String logFilePath, int maxCallLines,
			String sipAgent, int audioDeviceLayer, int videoDeviceLayer) {
		return 0;
	}

	public int setLicenseKey(String key) {
		return ECoreWrongLicenseKey;
	}

	public int setUser(String userName, String displayName, String authName, String password,
			String localIP, int localSIPPort, String userDomain, String sipServer, int sipServerPort,
			String stunServer, int stunServerPort, String outboundServer, int outboundServerPort) {
		return ECoreWrongLicenseKey;
	}

	public int registerServer(int expires, int retryTimes) {
		return ECoreWrongLicenseKey;
	}

	/**
	 * Session id, or a negative number when no call could be made.
	 */
	public long call(String callee, boolean sendSdp, boolean videoCall) {
		return -1;
	}

	public int hangUp(long sessionId) {
		return 0;
	}

	public int sendDtmf(long sessionId, int dtmfMethod, int code, int dtmfDuration, boolean playDtmfTone) {
		return -1;
	}

	/**
	 * No session carries media here, so every statistic stays 0.
	 */
	public int getNetworkStatistics(long sessionId, int[] statistics) {
		for (int i = 0; i < statistics.length; i++) {
			statistics[i] = 0;
		}
		return 0;
	}

	public void muteMicrophone(boolean mute) {
	}

	public void setLoudspeakerStatus(boolean enable) {
	}

	public void addAudioCodec(int codecType) {
	}

	public void clearVideoCodec() {
	}

	public void addVideoCodec(int codecType) {
	}

	public void enableVAD(boolean state) {
	}

	public void enableAEC(int mode) {
	}

	public void enableANS(int mode) {
	}

	public void enableAGC(int mode) {
	}

	public void enableCNG(boolean state) {
	}

	public void enableReliableProvisional(boolean enable) {
	}

	public void setVideoDeviceId(int deviceId) {
	}

	public void setVideoOrientation(int rotation) {
	}
}
