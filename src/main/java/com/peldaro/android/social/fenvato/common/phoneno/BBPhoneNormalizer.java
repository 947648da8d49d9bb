package com.peldaro.android.social.fenvato.common.phoneno;

import android.content.Context;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.Locale;

/**
 * Phone number helper on libphonenumber. Numbers without a leading "+" are read as numbers of the
 * device's country.
 */
public class BBPhoneNormalizer {
	private static BBPhoneNormalizer instance;

	private Context mContext;
	private PhoneNumberUtil mPhoneUtil = PhoneNumberUtil.getInstance();

	public static BBPhoneNormalizer getInstance(Context context) {
		if (instance == null) {
			instance = new BBPhoneNormalizer(context);
		}

		instance.setContext(context);
		return instance;
	}

	private BBPhoneNormalizer(Context context) {
		mContext = context;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	// ==================================================================
	// Queries
	// ==================================================================

	public boolean isPhoneNumberValid(String phoneNo) {
		PhoneNumber number = parse(phoneNo);
		return number != null && mPhoneUtil.isValidNumber(number);
	}

	/**
	 * ISO code of the number's country (e.g. "GB"), also for a number still being typed ("+44").
	 * Null when no country can be told.
	 */
	public String getCountryIsoCode(String phoneNo) {
		PhoneNumber number = parse(phoneNo);
		String regionCode = null;

		if (number != null) {
			regionCode = mPhoneUtil.getRegionCodeForNumber(number);
		}

		if (regionCode == null) {
			int countryCode = getCountryCode(phoneNo);
			if (countryCode > 0) {
				regionCode = mPhoneUtil.getRegionCodeForCountryCode(countryCode);
			}
		}

		// "001" (non-geographic) and "ZZ" (unknown) are no country.
		if (PhoneNumberUtil.REGION_CODE_FOR_NON_GEO_ENTITY.equals(regionCode) || "ZZ".equals(regionCode)) {
			return null;
		}

		return regionCode;
	}

	/**
	 * Calling code with a plus (e.g. "+44"), or "" when the number has none yet.
	 */
	public String getCountryCallingCode(String phoneNo) {
		int countryCode = getCountryCode(phoneNo);
		return countryCode > 0 ? "+" + countryCode : "";
	}

	/**
	 * International form (e.g. "+44 20 7946 0000"), the same for every way of writing one number.
	 * A number that can't be read is returned as its digits (and plus).
	 */
	public String normalize(String phoneNo) {
		PhoneNumber number = parse(phoneNo);
		if (number == null) {
			return stripExceptNumbers(phoneNo, true);
		}

		return mPhoneUtil.format(number, PhoneNumberFormat.INTERNATIONAL);
	}

	/**
	 * E.164 form (e.g. "+442079460000"), or null when the number can't be read.
	 */
	public String getE164PhoneFormat(String phoneNo) {
		PhoneNumber number = parse(phoneNo);
		return number == null ? null : mPhoneUtil.format(number, PhoneNumberFormat.E164);
	}

	/**
	 * Keeps only the digits, and the plus signs too when keepPlus is set.
	 */
	public String stripExceptNumbers(String phoneNo, boolean keepPlus) {
		StringBuilder sb = new StringBuilder();
		if (phoneNo == null) {
			return sb.toString();
		}

		for (int i = 0; i < phoneNo.length(); i++) {
			char c = phoneNo.charAt(i);
			if ((c >= '0' && c <= '9') || (keepPlus && c == '+')) {
				sb.append(c);
			}
		}

		return sb.toString();
	}

	// ==================================================================
	// Helpers
	// ==================================================================

	/**
	 * Parsed number, or null when it can't be read.
	 */
	private PhoneNumber parse(String phoneNo) {
		if (phoneNo == null) {
			return null;
		}

		try {
			return mPhoneUtil.parse(phoneNo, getDefaultRegion());
		} catch (NumberParseException e) {
			return null;
		}
	}

	/**
	 * Country calling code of the number, read from its first digits after "+" while it is too
	 * short to parse. 0 when none.
	 */
	private int getCountryCode(String phoneNo) {
		PhoneNumber number = parse(phoneNo);
		if (number != null) {
			return number.getCountryCode();
		}

		String stripped = stripExceptNumbers(phoneNo, true);
		if (!stripped.startsWith("+")) {
			return 0;
		}

		// Calling codes are 1 to 3 digits and none is a prefix of another.
		String digits = stripExceptNumbers(stripped, false);
		for (int len = 1; len <= 3 && len <= digits.length(); len++) {
			int countryCode = Integer.parseInt(digits.substring(0, len));
			if (!"ZZ".equals(mPhoneUtil.getRegionCodeForCountryCode(countryCode))) {
				return countryCode;
			}
		}
		return 0;
	}

	private String getDefaultRegion() {
		Locale locale = mContext.getResources().getConfiguration().locale;
		return locale.getCountry();
	}
}
