/*
 * Pairs a label text view with a value text view taken from one inflated layout. Both constructors
 * add that layout as a child and pass it to initUI, which applies the styled attributes. After
 * that, the two setters replace either text.
 */
package com.peldaro.android.social.fenvato.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvato.R;

public class BBTextView extends LinearLayout {

	private TextView mLabelTextView;
	private TextView mValueTextView;
	
	public BBTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		ViewGroup mLayout = (ViewGroup) View.inflate(getContext(), R.layout.common_view_textview, null);
		addView(mLayout);
		
		initUI(context, attrs, mLayout);
	}

	public BBTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		ViewGroup mLayout = (ViewGroup) View.inflate(getContext(), R.layout.common_view_textview, null);
		addView(mLayout);
		
		initUI(context, attrs, mLayout);
	}

	private void initUI(Context context, AttributeSet attrs, ViewGroup layoutView) {
		int resId;
		mLabelTextView = (TextView) layoutView.findViewById(R.id.tvLabel);
		mValueTextView = (TextView) layoutView.findViewById(R.id.tvValue);
		
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BBTextView, 0, 0);
		
		// Indexes 1 and 3 give the label and value text, and 0 and 2 their colour resources. Each
		// is applied only when the attribute refers to a resource; otherwise the layout's defaults
		// stay.
		resId = a.getResourceId(1, 0);
		if (resId != 0) {
			mLabelTextView.setText(a.getString(1));
		}
		
		resId = a.getResourceId(0, 0);
		if (resId != 0) {
			mLabelTextView.setTextColor(getResources().getColor(resId));
		}
		
		resId = a.getResourceId(3, 0);
		if (resId != 0) {
			mValueTextView.setText(a.getString(3));
		}
		
		resId = a.getResourceId(2, 0);
		if (resId != 0) {
			mValueTextView.setTextColor(getResources().getColor(resId));
		}
		a.recycle();
	}
	
	public void setValueText(String value) {
		mValueTextView.setText(value);
	}
	
	public void setLabelText(String str) {
		mLabelTextView.setText(str);
	}
}
