package com.peldaro.android.social.fenvato.common.nfc;

import android.content.Context;
import android.nfc.NfcAdapter;

/**
 * NFC helpers.
 */
public class NfcUtils {
	private NfcUtils() {}

	/**
	 * True when the device has NFC hardware, whether or not NFC is switched on.
	 */
	public static boolean isAvailableNfc(Context context) {
		return NfcAdapter.getDefaultAdapter(context) != null;
	}
}
