package com.peldaro.android.social.fenvato;

import com.peldaro.stub.mlm.MlmGatewayServer;
import com.peldaro.stub.pubnub.PubnubServer;
import com.peldaro.stub.spaxtel.SpaxtelServer;

/**
 * Starts the replacement servers from stubs/ once, on the ports the test settings in pom.xml
 * point the app at. Azurite is started outside (scripts/start-azurite.sh).
 */
public final class TestServers {

	public static final MlmGatewayServer MLM = new MlmGatewayServer();
	public static final SpaxtelServer SPAXTEL = new SpaxtelServer(18082);
	public static final PubnubServer PUBNUB = new PubnubServer();

	private static boolean sStarted = false;

	private TestServers() {
	}

	public static synchronized void start() {
		if (sStarted) {
			return;
		}
		try {
			MLM.start(18081);
			SPAXTEL.start();
			PUBNUB.start(18083);
		} catch (Exception e) {
			throw new IllegalStateException("replacement servers did not start", e);
		}
		sStarted = true;
	}
}
