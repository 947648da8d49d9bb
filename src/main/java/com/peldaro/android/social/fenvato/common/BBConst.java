package com.peldaro.android.social.fenvato.common;

/**
 * App-wide constants. The addresses and keys of the servers that a run replaces are settings: each
 * reads a system property (named beside it) and falls back to the service's own value.
 */
public class BBConst {

	public enum LogLevel {
		LOG_LEVEL_VERBOSE,
		LOG_LEVEL_DEBUG,
		LOG_LEVEL_INFO,
		LOG_LEVEL_WARNING,
		LOG_LEVEL_ERROR
	}

	// Running mode: the system property "fenvato.devMode=true" shows the dev chooser in
	// BBDevBootActivity.
	public static final String PREDEFINED_DEV_MODE_SETTING = "fenvato.devMode";

	// Logging
	public static final LogLevel REMOTE_LOGGER_LOGGING_LEVEL = LogLevel.LOG_LEVEL_INFO;
	public static final String REMOTE_LOGGER_TOKEN = "";

	// Local databases
	public static final String APP_LOCAL_DATABASE_NAME = "fenvato_%s.db";
	public static final String AZURE_LOCAL_DATABASE_NAME = "fenvato_azure.db";

	// Azure
	public static final String AZURE_SERVICE_URL = "https://fenvato.azure-mobile.net/";
	public static final String AZURE_SERVICE_KEY = "";
	public static final String AZURE_STROAGE_CONNECTION_STRING = System.getProperty("fenvato.azureStorage",
			"DefaultEndpointsProtocol=https;AccountName=fenvato;AccountKey=");

	// MLM gateway
	public static final String MLM_GATEWAY_URL = System.getProperty("fenvato.mlmUrl", "https://www.mlm-gateway.example/iGateway/");

	// Login
	public static final boolean LOGIN_WITHOUT_CORRECT_PASSWORD = false;

	// Spaxtel API
	public static final String SPAXTEL_API_URL = System.getProperty("fenvato.spaxtelUrl", "https://api.spaxtel.com/");

	// SIP
	public static final String PROD_SIP_LICENSE_KEY = "";
	public static final String SIP_SERVER_DOMAIN = "sip.spaxtel.com";
	public static final int SIP_PORT = 5060;

	// PubNub
	public static final String PUB_ID = System.getProperty("fenvato.pubKey", "");
	public static final String SUB_ID = System.getProperty("fenvato.subKey", "");
	public static final Boolean PUB_SSL = Boolean.valueOf(System.getProperty("fenvato.pubSsl", "true"));
	public static final String PUB_ORIGIN = System.getProperty("fenvato.pubOrigin", "pubsub");
	public static final String PUB_DOMAIN = System.getProperty("fenvato.pubDomain", "pubnub.com");
	public static final int PUB_MESSAGE_VERSION = 1;
	public static final int PUB_MESSAGE_VERSION_0 = 0;
}
