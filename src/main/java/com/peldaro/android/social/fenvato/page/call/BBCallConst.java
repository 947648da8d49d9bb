package com.peldaro.android.social.fenvato.page.call;

/**
 * Fixed constants shared by the international call pages.
 */
public class BBCallConst {
	public static final int SPAXTEL_VERSION_NO = 2;

	public static final int DEFAULT_SPAXTEL_DP_ACC = 3;

	/** base64 encoded credentials used for Basic Authentication*/
	public static final String BASIC_AUTH_ENCODED_STRING = "BASIC_AUTH_ENCODED_PLACEHOLDER";
}
