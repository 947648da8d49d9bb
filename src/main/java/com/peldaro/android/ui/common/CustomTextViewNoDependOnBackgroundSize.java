package com.peldaro.android.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.peldaro.android.library.R;

/**
 * TextView whose size comes from its text alone: a large background picture (the attribute
 * background, or setBackgroundResource) is stretched to the text instead of growing the view.
 */
public class CustomTextViewNoDependOnBackgroundSize extends TextView {

	public CustomTextViewNoDependOnBackgroundSize(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextViewNoDependOnBackgroundSize);
		Drawable background = a.getDrawable(R.styleable.CustomTextViewNoDependOnBackgroundSize_background);
		a.recycle();

		if (background != null) {
			setBackground(background);
		}
	}

	// View takes the larger of its own minimum and the background's; only its own counts here.

	@Override
	protected int getSuggestedMinimumWidth() {
		return getMinimumWidth();
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		return getMinimumHeight();
	}
}
