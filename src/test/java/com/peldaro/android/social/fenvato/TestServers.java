/*
 * Starts the four replacement servers at most once per JVM. Their ports come from the URL system
 * properties. start is synchronized and guarded by sStarted, so calls from many tests after the
 * first do nothing. Any start failure is rethrown as IllegalStateException and leaves sStarted
 * false.
 */
package com.peldaro.android.social.fenvato;

import com.peldaro.stub.mlm.MlmGatewayServer;
import com.peldaro.stub.pubnub.PubnubServer;
import com.peldaro.stub.spaxtel.SpaxtelServer;
import com.peldaro.stub.xirsys.IceServerService;

/**
 * Starts the replacement servers from stubs/ once, on the ports the test settings in pom.xml
 * point the app at. Azurite is started outside (scripts/start-azurite.sh).
 */
public final class TestServers {

	public static final MlmGatewayServer MLM = new MlmGatewayServer();
	/**
	 * This port is read in the static initialiser, so the property must be set before the class
	 * loads.
	 */
	public static final SpaxtelServer SPAXTEL = new SpaxtelServer(port("fenvato.spaxtelUrl"));
	public static final PubnubServer PUBNUB = new PubnubServer();
	public static final IceServerService ICE = new IceServerService();

	private static boolean sStarted = false;

	private TestServers() {
	}

	private static int port(String urlSetting) {
		return java.net.URI.create(System.getProperty(urlSetting)).getPort();
	}

	public static synchronized void start() {
		if (sStarted) {
			return;
		}
		try {
			MLM.start(port("fenvato.mlmUrl"));
			SPAXTEL.start();
			// The greedy pattern removes everything up to the last colon, so "localhost:8123"
			// gives 8123.
			PUBNUB.start(Integer.parseInt(System.getProperty("fenvato.pubDomain").replaceAll(".*:", "")));
			ICE.start(port("fenvato.iceServerUrl"));
		} catch (Exception e) {
			throw new IllegalStateException("replacement servers did not start", e);
		}
		sStarted = true;
	}
}
