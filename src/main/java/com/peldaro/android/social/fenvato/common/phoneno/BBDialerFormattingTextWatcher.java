package com.peldaro.android.social.fenvato.common.phoneno;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Formats a phone number field as the user types (e.g. "+442079" becomes "+44 20 79"), keeping
 * the cursor after the same digit. Text holding anything but digits, "+" and formatting
 * characters is left as it is. Subclasses call super.afterTextChanged first, then read the
 * formatted text.
 */
public class BBDialerFormattingTextWatcher implements TextWatcher {

	private Context mContext;

	/*
	 * Created on first use: the watcher is made before its activity has resources.
	 */
	private AsYouTypeFormatter mFormatter;

	/*
	 * Set while this watcher rewrites the text, so its own change is not formatted again
	 */
	private boolean mSelfChange = false;

	public BBDialerFormattingTextWatcher(Context context) {
		mContext = context;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public synchronized void afterTextChanged(Editable s) {
		if (mSelfChange) {
			return;
		}

		String formatted = reformat(s, Selection.getSelectionEnd(s));
		if (formatted == null || formatted.equals(s.toString())) {
			return;
		}

		int cursor = mFormatter.getRememberedPosition();

		mSelfChange = true;
		s.replace(0, s.length(), formatted, 0, formatted.length());
		// Only move the cursor when nobody else changed the text meanwhile.
		if (formatted.equals(s.toString())) {
			Selection.setSelection(s, Math.min(cursor, s.length()));
		}
		mSelfChange = false;
	}

	/**
	 * Formats the dialable characters of s; the cursor is remembered at the last one before
	 * cursorPos. Null when s holds a character that is not part of a phone number.
	 */
	private String reformat(CharSequence s, int cursorPos) {
		if (mFormatter == null) {
			String region = mContext.getResources().getConfiguration().locale.getCountry();
			mFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(region);
		}

		mFormatter.clear();

		String result = "";
		boolean hasCursor = cursorPos == 0;
		int curIndex = cursorPos - 1;

		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);

			if ((c >= '0' && c <= '9') || c == '+') {
				if (hasCursor) {
					result = mFormatter.inputDigit(c);
				} else {
					result = mFormatter.inputDigitAndRememberPosition(c);
				}
			} else if (c != ' ' && c != '-' && c != '(' && c != ')' && c != '.' && c != '/') {
				return null;
			}

			if (i == curIndex) {
				hasCursor = true;
			}
		}

		return result;
	}
}
