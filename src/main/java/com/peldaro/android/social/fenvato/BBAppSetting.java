/*
 * Wraps one private SharedPreferences file in a singleton tied to the application context. Each
 * setter writes through one shared editor and commits at once, and each getter falls back to a
 * default when the key is unset. applyLocale() applies the stored locale to both the JVM default
 * and the app's resource configuration.
 */
package com.peldaro.android.social.fenvato;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * App-wide settings kept in one SharedPreferences file: the chosen language and locale, the last
 * known location, the reward ringtone switch and the stored credentials (keys of BBUserItem).
 */
public class BBAppSetting {

	private static final String PREFS_NAME = "app_preference";
	private static final String KEY_PREFER_LANG_SELECTED = "prefer_lang_selected";
	private static final String KEY_LOCALE_LANGUAGE = "locale_language";
	private static final String KEY_LOCALE_COUNTRY = "locale_country";
	private static final String KEY_LANGUAGE_INDEX = "language_index";
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";
	private static final String KEY_REWARD_RINGTONE = "reward_ringtone";

	private static BBAppSetting instance = null;

	private Context mContext;
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mPrefsEditor;

	public static synchronized BBAppSetting getInstance(Context context) {
		// The instance is rebuilt whenever the caller's application context differs from the
		// cached one, so reads always go through the current context.
		if (instance == null || instance.mContext != context.getApplicationContext()) {
			instance = new BBAppSetting(context.getApplicationContext());
		}
		return instance;
	}

	private BBAppSetting(Context context) {
		mContext = context;
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// One editor serves every setter for the life of the instance, so anything put through
		// getPreferencesEditor() and not yet committed is written out by the next setter's
		// commit().
		mPrefsEditor = mPrefs.edit();
	}

	public SharedPreferences getPreferences() {
		return mPrefs;
	}

	public SharedPreferences.Editor getPreferencesEditor() {
		return mPrefsEditor;
	}

	public boolean checkPreferLangSelected() {
		return mPrefs.getBoolean(KEY_PREFER_LANG_SELECTED, false);
	}

	public void setPreferLang(boolean selected) {
		mPrefsEditor.putBoolean(KEY_PREFER_LANG_SELECTED, selected).commit();
	}

	public Locale getLocale() {
		String language = mPrefs.getString(KEY_LOCALE_LANGUAGE, null);
		// With no stored language, no choice has been saved, so the system default is returned; a
		// stored language with no country pairs with an empty country.
		if (language == null) {
			return Locale.getDefault();
		}
		return new Locale(language, mPrefs.getString(KEY_LOCALE_COUNTRY, ""));
	}

	public void setLocale(Locale locale) {
		mPrefsEditor.putString(KEY_LOCALE_LANGUAGE, locale.getLanguage());
		mPrefsEditor.putString(KEY_LOCALE_COUNTRY, locale.getCountry());
		mPrefsEditor.commit();
	}

	/**
	 * Makes the stored locale the one the app's resources use.
	 */
	public void applyLocale() {
		Locale locale = getLocale();
		// Both the JVM default and the resource configuration are set, so code that formats with
		// Locale.getDefault() and resource lookups follow the same stored choice.
		Locale.setDefault(locale);
		Resources res = mContext.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(locale);
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	public int getLanguageIndex() {
		// -1 means no language index has been saved yet.
		return mPrefs.getInt(KEY_LANGUAGE_INDEX, -1);
	}

	public void setLanguageIndex(int index) {
		mPrefsEditor.putInt(KEY_LANGUAGE_INDEX, index).commit();
	}

	public double getLatitude() {
		// Doubles are kept as their raw long bits because SharedPreferences has no double type;
		// this round-trips exactly (51.5 comes back as 51.5), and an unset key reads as 0.0.
		return Double.longBitsToDouble(mPrefs.getLong(KEY_LATITUDE, 0));
	}

	public void setLatitude(double latitude) {
		mPrefsEditor.putLong(KEY_LATITUDE, Double.doubleToRawLongBits(latitude)).commit();
	}

	public double getLongitude() {
		return Double.longBitsToDouble(mPrefs.getLong(KEY_LONGITUDE, 0));
	}

	public void setLongitude(double longitude) {
		mPrefsEditor.putLong(KEY_LONGITUDE, Double.doubleToRawLongBits(longitude)).commit();
	}

	public boolean getRewardRingtone() {
		// The ringtone stays on until the user switches it off.
		return mPrefs.getBoolean(KEY_REWARD_RINGTONE, true);
	}

	public void setRewardRingtone(boolean on) {
		mPrefsEditor.putBoolean(KEY_REWARD_RINGTONE, on).commit();
	}
}
