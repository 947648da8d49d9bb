/*
 * Shows a value in an inflated hint-text layout, optionally prefixed by a label, with a tappable
 * icon beside it. At construction, styled attributes set the label, the hint and whether the icon
 * is hidden. setText and setLabelText build the displayed string, and getText strips the label
 * back off. Taps on the icon go to a listener together with the id given when it was registered.
 */
package com.peldaro.android.social.fenvato.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvato.R;

public class BBTextHintView extends LinearLayout {

	public interface OnEditClickListener {
		public void onClick(View view, int parentID);
	}
	
	private TextView mTVValue;
	private ImageView mIcon;
	private String mHintStr = "";
	private String mLabelStr = "";
	private String mStr = "";
	private ViewGroup mView;
	private OnEditClickListener mClickListener;
	private int mParentViewId;

	public BBTextHintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mView = (ViewGroup) View.inflate(getContext(), R.layout.common_view_hinttext, null);
		addView(mView);
		
		initUI(context, attrs, mView);
	}

	private void initUI(Context context, AttributeSet attrs, ViewGroup view) {
		TypedArray a;
		int resId;
		
		mStr = "";
		a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BBHintText, 0, 0);
			
		// Index 1 of BBHintText is the label and index 0 the hint. Each is read only when the
		// attribute is a resource reference, so a literal string leaves the empty default.
		resId = a.getResourceId(1, 0);
		if (resId != 0)
			mLabelStr = a.getString(1);
		
		resId = a.getResourceId(0, 0);
		if (resId != 0)
			mHintStr = a.getString(0);
		
		mIcon = (ImageView) view.findViewById(R.id.ivIcon);
		String hideIcon = a.getString(2);
		a.recycle();
		// Only the exact string "true" hides the icon; any other value shows it, and an absent
		// attribute keeps the layout's own visibility.
		if (hideIcon != null) {
			if (hideIcon.equals("true")) {
				mIcon.setVisibility(View.GONE);
			} else {
				mIcon.setVisibility(View.VISIBLE);
			}
		}
			
		mTVValue = (TextView) view.findViewById(R.id.tvValue);
		mTVValue.setHint(mHintStr);
	}

	public void setLabelText(String lbStr) {
		mLabelStr = lbStr;
		setText(mStr);
	}
	
	public void setText(String str) {
		mStr = str;
		
		// The label and one space go in front only when both value and label are non-empty.
		// Example: label "To:" with value "42" shows "To: 42", while an empty value leaves only
		// the hint visible.
		if (mStr != null && mStr.length() > 0 && mLabelStr != null && mLabelStr.length() > 0) {
			str = mLabelStr + " " + str;
		}
		
		mTVValue.setText(str);
	}

	public String getText() {
		mStr = mTVValue.getText().toString();
		
		// Reverses setText: "To: 42" with label "To:" yields "42", and text equal to the label
		// alone yields an empty string.
		if (mLabelStr != null && mLabelStr.length() > 0 && mStr.length() >= mLabelStr.length()) {
			String splittedLabelStr = mStr.substring(0, mLabelStr.length());
			if (splittedLabelStr.equals(mLabelStr)) {
				if (mStr.length() > mLabelStr.length()) {
					mStr = mStr.substring(mLabelStr.length() + 1); // +1: skip the separating space
				} else {
					mStr = "";
				}
			}
		}
		
		return mStr;
	}
	
	public Editable getEditable() {
		return mTVValue.getEditableText();
	}
	
	public void setOnEditClickListener(OnEditClickListener listner, int viewId) {
		
		mParentViewId = viewId;
		mClickListener = listner;

		mIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mClickListener != null) {
					mClickListener.onClick(v, mParentViewId);
				}
			}
		});
		
	}
}
