package com.peldaro.android.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.peldaro.android.library.R;

/**
 * Square ImageView that shows its picture inside a circle. With fitByWidth the side is the
 * measured width (for a view sized by a layout weight), otherwise the measured height.
 */
public class CircleImageView extends ImageView {

	private boolean mFitByWidth;
	private Path mClipPath = new Path();

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		mFitByWidth = a.getBoolean(R.styleable.CircleImageView_fitByWidth, false);
		a.recycle();

		setScaleType(ScaleType.CENTER_CROP);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int side = mFitByWidth ? getMeasuredWidth() : getMeasuredHeight();
		setMeasuredDimension(side, side);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = Math.min(getWidth(), getHeight()) / 2f;

		mClipPath.reset();
		mClipPath.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);

		canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
