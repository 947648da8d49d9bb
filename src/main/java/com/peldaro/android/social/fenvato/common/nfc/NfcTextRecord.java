/*
 * Decodes an NDEF well-known Text record into its language code and message, and lets callers test
 * whether a record is one. Both fields are guaranteed non-null once an instance is built.
 */
package com.peldaro.android.social.fenvato.common.nfc;

import android.nfc.NdefRecord;

import com.google.common.base.Preconditions;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Implementation of the Text RTD
 */
public class NfcTextRecord {
	private final String languageCode;
	private final String message;

	private NfcTextRecord(String languageCode, String message) {
		this.languageCode = Preconditions.checkNotNull(languageCode);
		this.message = Preconditions.checkNotNull(message);
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Creates a {@link NfcTextRecord} from a {@link NdefRecord}
	 *
	 * @throws IllegalArgumentException if the {@link NdefRecord} is not a valid text record
	 */
	public static NfcTextRecord parse(NdefRecord record) {
		try {
			Preconditions.checkArgument(record.getTnf() == NdefRecord.TNF_WELL_KNOWN);
			Preconditions.checkArgument(Arrays.equals(record.getType(), NdefRecord.RTD_TEXT));

			byte[] payload = record.getPayload();
			Preconditions.checkArgument(payload.length > 0);
			// The status byte holds the encoding in bit 7 and the language code length in its low
			// six bits. For example, 0x02 followed by the bytes of "en" and then "hi" yields
			// language en and message hi, decoded as UTF-8.
			String encoding = ((payload[0] & 0x80) == 0) ? "UTF-8" : "UTF-16";
			int languageCodeLength = payload[0] & 0x3f;
			// Rejects a language length that runs past the payload. The message itself may be
			// empty.
			Preconditions.checkArgument(languageCodeLength + 1 <= payload.length);
			String languageCode = new String(payload, 1, languageCodeLength, "US-ASCII");
			String message = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, encoding);

			return new NfcTextRecord(languageCode, message);
		} catch (UnsupportedEncodingException e) {
			// Encoding failures are rethrown as IllegalArgumentException, so callers only need to
			// catch one type.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Runs a full parse and reports whether it threw IllegalArgumentException. Any other exception
	 * propagates.
	 */
	public static boolean isText(NdefRecord record) {
		try {
			parse(record);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
