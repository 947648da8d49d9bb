package com.peldaro.android.social.fenvato.common;

import android.content.Context;

import com.fenvato.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.peldaro.android.util.Utils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;

/**
 * The country list of the country spinners: entry 0 is the "select your country" placeholder,
 * then every country with a calling code (libphonenumber), named in the current default locale
 * and sorted by name. getCountries() and getCountryLocales() are index-aligned, and every index
 * this class returns is a position in them. Calling codes are written "+NN".
 */
public class BBLocales {

	private static BBLocales instance;

	private Context mContext;
	// The default locale the names were made in; a change of locale rebuilds the list.
	private Locale mNamesLocale;
	private ArrayList<String> mCountries = new ArrayList<String>();
	private ArrayList<Locale> mCountryLocales = new ArrayList<Locale>();

	public static synchronized BBLocales getInstance(Context context) {
		if (instance == null) {
			instance = new BBLocales(context.getApplicationContext());
		}
		if (!Locale.getDefault().equals(instance.mNamesLocale)) {
			instance.loadCountries();
		}
		return instance;
	}

	private BBLocales(Context context) {
		mContext = context;
	}

	private void loadCountries() {
		mNamesLocale = Locale.getDefault();
		Set<String> regions = PhoneNumberUtil.getInstance().getSupportedRegions();

		ArrayList<Locale> locales = new ArrayList<Locale>();
		for (String isoCode : Locale.getISOCountries()) {
			if (regions.contains(isoCode)) {
				locales.add(new Locale("", isoCode));
			}
		}
		final Collator collator = Collator.getInstance(mNamesLocale);
		Collections.sort(locales, new Comparator<Locale>() {
			@Override
			public int compare(Locale locale1, Locale locale2) {
				return collator.compare(locale1.getDisplayCountry(), locale2.getDisplayCountry());
			}
		});

		mCountries.clear();
		mCountryLocales.clear();
		mCountries.add(mContext.getString(R.string.select_your_country));
		mCountryLocales.add(new Locale("", ""));
		for (Locale locale : locales) {
			mCountries.add(locale.getDisplayCountry());
			mCountryLocales.add(locale);
		}
	}

	// ==========================================//
	// Lists //
	// ==========================================//
	public Collection<String> getCountries() {
		return new ArrayList<String>(mCountries);
	}

	public Collection<Locale> getCountryLocales() {
		return new ArrayList<Locale>(mCountryLocales);
	}

	// ==========================================//
	// Look-ups //
	// ==========================================//
	/**
	 * The position of the country with this ISO code (e.g. "GB"); 0 (the placeholder) when it is
	 * not listed.
	 */
	public int getCountryIndexByCountryCode(String isoCode) {
		if (!Utils.isNullOrEmpty(isoCode)) {
			for (int i = 1; i < mCountryLocales.size(); i++) {
				if (mCountryLocales.get(i).getCountry().equalsIgnoreCase(isoCode)) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * The position of the main country of a calling code ("+44" or "44"; "+1" gives the US); 0
	 * (the placeholder) when the code is unknown.
	 */
	public int getCountryIndexByCountryCallingCode(String callingCode) {
		if (Utils.isNullOrEmpty(callingCode)) {
			return 0;
		}
		try {
			int code = Integer.parseInt(Utils.getPhoneNoWithoutPlus(callingCode.trim()));
			return getCountryIndexByCountryCode(PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(code));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * "+NN" for a listed country name; null for the placeholder or a name not listed.
	 */
	public String getCountryCallingCodeByCountryName(String countryName) {
		int index = mCountries.indexOf(countryName);
		if (index <= 0) {
			return null;
		}
		String isoCode = mCountryLocales.get(index).getCountry();
		return "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(isoCode);
	}

	/**
	 * The ISO code of a listed country name ("" for the placeholder); null for a name not listed.
	 */
	public String getCountryCode(String countryName) {
		int index = mCountries.indexOf(countryName);
		return index < 0 ? null : mCountryLocales.get(index).getCountry();
	}

	/**
	 * The listed name of the country with this ISO code; null when it is not listed.
	 */
	public String getCountryName(String isoCode) {
		int index = getCountryIndexByCountryCode(isoCode);
		return index == 0 ? null : mCountries.get(index);
	}

	/**
	 * "+44 7700900000" from a calling code ("+44" or "44") and a number; the number alone when
	 * there is no code.
	 */
	public static String getPhoneNumberWithCountryCallingCode(String callingCode, String phoneNo) {
		if (Utils.isNullOrEmpty(phoneNo)) {
			return "";
		}
		if (Utils.isNullOrEmpty(callingCode)) {
			return phoneNo;
		}
		return Utils.getPhoneNoWithPlus(callingCode) + " " + phoneNo;
	}
}
