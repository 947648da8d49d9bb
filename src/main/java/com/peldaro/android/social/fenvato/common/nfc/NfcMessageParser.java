/*
 * Collects the text records of an NDEF message and skips every record that NfcTextRecord cannot
 * decode as a text record.
 */
package com.peldaro.android.social.fenvato.common.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper class to parse an {@link NdefMessage} for supported records.
 */
public class NfcMessageParser {
	private NfcMessageParser() {}

	public static List<NfcTextRecord> parse(NdefMessage message) {
		return getRecords(message.getRecords());
	}

	/**
	 * Each record is decoded twice, once inside isText and again by parse. The output keeps the
	 * order of the input array.
	 */
	public static List<NfcTextRecord> getRecords(NdefRecord[] records) {
		List<NfcTextRecord> elements = new ArrayList<NfcTextRecord>();
		for (final NdefRecord rec : records) {
			if (NfcTextRecord.isText(rec)) {
				elements.add(NfcTextRecord.parse(rec));
			}
		}
		return elements;
	}
}
