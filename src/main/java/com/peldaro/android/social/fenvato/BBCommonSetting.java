package com.peldaro.android.social.fenvato;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base of the settings holders that keep their values in one SharedPreferences file. The
 * subclass names the file in loadPreferences(); the constructor opens it and its editor.
 */
public abstract class BBCommonSetting {

	protected Context mContext;
	protected SharedPreferences mPrefs;
	protected SharedPreferences.Editor mPrefsEditor;

	public BBCommonSetting(Context context) {
		mContext = context;
		mPrefs = loadPreferences();
		mPrefsEditor = mPrefs.edit();
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Called from the constructor once mContext is set.
	 */
	protected abstract SharedPreferences loadPreferences();
}
