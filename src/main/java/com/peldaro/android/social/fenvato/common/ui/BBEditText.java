/*
 * Shows a value as a field with an optional label in front of it, and switches to editing when the
 * side icon is pressed. The constructor inflates the layout and reads hint, label and input type
 * from XML attributes. The icon click puts in the bare value and the configured keyboard type.
 * Losing focus turns input off again, brings the icon back and shows the edited value with its
 * label. setText and getText keep the bare value in mStr, adding the label for display and
 * stripping it when reading.
 */
package com.peldaro.android.social.fenvato.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.fenvato.R;

public class BBEditText extends LinearLayout {

	/**
	 * Hidden by a click to start editing, and shown again when the field loses focus.
	 */
	private ImageButton mBTIcon;

	private EditText mETValue;

	private String mHintStr = "";
	private String mLabelStr = "";
	/**
	 * Bare value without the label; written by setText, and also by getText as a side effect. It
	 * is put back into the field when editing starts.
	 */
	private String mStr = "";
	/**
	 * Input type name read from XML and turned into InputType flags only when editing starts; null
	 * if the attribute is absent.
	 */
	private String mInputType;

	public BBEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Inflated without a parent and then added, so the inner layout becomes a child of this
		// LinearLayout.
		ViewGroup mLayout = (ViewGroup) inflate(getContext(), R.layout.common_view_edittext, null);
		addView(mLayout);
		initUI(context, attrs, mLayout);
	}

	private void initUI(final Context context, AttributeSet attrs, ViewGroup view) {
		mStr = "";

		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.BBEditText, 0, 0);

		// attribute index 1: label text
		int labelTextId = typedArray.getResourceId(1, 0);
		// getResourceId returns 0 unless the attribute holds a resource reference, so only a
		// referenced string replaces the empty default; the hint below follows the same rule.
		if (labelTextId != 0) {
			mLabelStr = typedArray.getString(1);
		}

		// attribute index 0: hint text
		int hintTextId = typedArray.getResourceId(0, 0);
		if (hintTextId != 0) {
			mHintStr = typedArray.getString(0);
		}

		// attribute index 2: input type name
		mInputType = typedArray.getString(2);
		// Recycled after the last read; the array must not be touched after this.
		typedArray.recycle();

		mETValue = (EditText) view.findViewById(R.id.etValue);
		mETValue.setHint(mHintStr);
		// Display mode uses TYPE_NULL; the real keyboard type is applied only by the icon click
		// below.
		mETValue.setInputType(InputType.TYPE_NULL);
		mETValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				// Leaving the field ends editing: setText(getText()) stores what was typed in mStr
				// and shows it again with the label. For example, label "Tel" and typed "123"
				// display as "Tel 123".
				if (!hasFocus) {
					mETValue.setInputType(InputType.TYPE_NULL);
					mBTIcon.setVisibility(View.VISIBLE);
					setText(getText());
					InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mETValue.getWindowToken(), 0);
				}
			}
		});

		mBTIcon = (ImageButton) view.findViewById(R.id.ibIcon);
		mBTIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mBTIcon.setVisibility(View.GONE);
				// The bare value goes in first, so the user edits it without the label.
				// Focusable-in-touch-mode lets requestFocus take focus, and the focus listener
				// above ends editing once focus leaves.
				mETValue.setText(mStr);
				mETValue.setInputType(getInputTypeFromTypeStr());
				mETValue.setFocusableInTouchMode(true);
				mETValue.requestFocus();
				InputMethodManager mgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(mETValue, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	public void addTextChangedListener(TextWatcher watcher) {
		mETValue.addTextChangedListener(watcher);
	}

	public void setLabelText(String label) {
		mLabelStr = label;
		// Redraws the stored bare value so that the new label appears in front of it at once.
		setText(mStr);
	}

	public void setText(String text) {
		// Stores the bare value; a null or empty value is shown as it is, with no label, so an
		// empty field never shows a lone label.
		mStr = text; 

		String value = text;
		if (text != null && text.length() > 0) {
			if (mLabelStr != null && mLabelStr.length() > 0) {
				value = mLabelStr + " " + text;
			}
		}

		mETValue.setText(value);
	}

	public String getText() {
		// Reads from the widget and overwrites mStr, so whatever was typed becomes the stored
		// value.
		mStr = mETValue.getText().toString();
		if (mLabelStr != null && mLabelStr.length() > 0) {
			// Guards the substring below: text shorter than the label can't start with it and is
			// returned whole.
			if (mStr.length() >= mLabelStr.length()) {
				String splittedLabelStr = mStr.substring(0, mLabelStr.length());
				if (splittedLabelStr.equals(mLabelStr)) {
					// Skips the label plus the one separator character that setText inserts: label
					// "Tel" and text "Tel 123" give substring(4) = "123". Text equal to the label
					// alone gives an empty value.
					if (mStr.length() > mLabelStr.length()) {
						mStr = mStr.substring(mLabelStr.length() + 1);
					} else {
						mStr = ""; 
					}
				}
			}
		}

		return mStr;
	}

	public Editable getEditable() {
		return mETValue.getText();
	}

	/**
	 * Maps a name, spelled as in the XML inputType values, to InputType flags. A null or unknown
	 * name falls back to TYPE_CLASS_TEXT; "none" gives TYPE_NULL, the same type display mode uses.
	 */
	private int getInputTypeFromTypeStr() {

		int inputType = InputType.TYPE_CLASS_TEXT;

		if (mInputType != null) {
			//input types for text
			if (mInputType.equals("none")) {
				inputType = InputType.TYPE_NULL;
			} else if (mInputType.equals("text")) {
				// keeps TYPE_CLASS_TEXT
			} else if (mInputType.equals("textCapCharacters")) {
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
			} else if (mInputType.equals("textCapWords")) {
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
			} else if (mInputType.equals("textCapSentences")) {
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
			} else if (mInputType.equals("textAutoComplete")) {
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
			} else if (mInputType.equals("textMultiLine")) {
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			} else if (mInputType.equals("textImeMultiLine")) {
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE;
			} else if (mInputType.equals("textNoSuggestions")) {
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			} else if (mInputType.equals("textUri")) {
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
			} else if (mInputType.equals("textEmailAddress")) {
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			} else if (mInputType.equals("textEmailSubject")) {
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT;
			} else if (mInputType.equals("textShortMessage")) {
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE;
			} else if (mInputType.equals("textLongMessage")) {
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE;
			} else if (mInputType.equals("textPersonName")) {
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
			} else if (mInputType.equals("textPostalAddress")) {
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
			} else if (mInputType.equals("textPassword")) {
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			} else if (mInputType.equals("textVisiblePassword")) {
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
			} else if (mInputType.equals("textWebEditText")) {
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT;
			} else if (mInputType.equals("textFilter")) {
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER;
			} else if (mInputType.equals("textPhonetic")) {
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PHONETIC;
			} else if (mInputType.equals("textWebEmailAddress")) {
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;
			} else if (mInputType.equals("textWebPassword")) {
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
				//input types for number
			} else if (mInputType.equals("number")) {
				inputType = InputType.TYPE_CLASS_NUMBER;
			} else if (mInputType.equals("numberSigned")) {
				inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
			} else if (mInputType.equals("numberDecimal")) {
				inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
			} else if (mInputType.equals("numberPassword")) {
				inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
				//input type for phone
			} else if (mInputType.equals("phone")) {
				inputType = InputType.TYPE_CLASS_PHONE;
				//input types for date and time
			} else if (mInputType.equals("datetime")) {
				inputType = InputType.TYPE_CLASS_DATETIME;
			} else if (mInputType.equals("date")) {
				inputType = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
			} else if (mInputType.equals("time")) {
				inputType = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME;
			}
		}

		return inputType;
	}
}
