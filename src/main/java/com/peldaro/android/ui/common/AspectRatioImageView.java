package com.peldaro.android.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.peldaro.android.library.R;

/**
 * ImageView whose height follows its width. The attribute ratio_by_width gives height / width
 * (0.6 makes a 300 px wide view 180 px high); without it the drawable's own proportion is kept.
 * A height given exactly in the layout is left as it is.
 */
public class AspectRatioImageView extends ImageView {

	private float mRatioByWidth;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView);
		mRatioByWidth = a.getFloat(R.styleable.AspectRatioImageView_ratio_by_width, 0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			return;
		}

		float ratio = mRatioByWidth;
		Drawable drawable = getDrawable();
		if (ratio <= 0 && drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			ratio = (float) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
		}

		int width = getMeasuredWidth();
		if (ratio > 0 && width > 0) {
			setMeasuredDimension(width, Math.round(width * ratio));
		}
	}
}
