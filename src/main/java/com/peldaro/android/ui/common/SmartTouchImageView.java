/*
 * Shows an image through an image matrix and lets the user pan it with one finger and pinch-zoom
 * it with two. fitImage rebuilds mMatrix so the picture covers the view, centred, at the scale
 * stored in mMinScale and mScale; it runs when a bitmap is set and when the view size changes.
 * onTouchEvent then changes that same matrix step by step, using mMode and the last finger
 * positions or finger distance from the previous event. Zoom stays between the covering scale and
 * MAX_ZOOM times it.
 */
package com.peldaro.android.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView the user pans with one finger and zooms with two. A new picture starts scaled to
 * cover the whole view, centred. onTouchEvent is public so a container can pass its touches on.
 */
public class SmartTouchImageView extends ImageView {

	private static final int MODE_NONE = 0;
	private static final int MODE_DRAG = 1;
	private static final int MODE_ZOOM = 2;

	private static final float MAX_ZOOM = 5f;

	private Matrix mMatrix = new Matrix();
	private int mMode = MODE_NONE;
	private float mLastX;
	private float mLastY;
	private float mLastDistance;

	/** Scale of the covering fit; zoom never goes below it. */
	private float mMinScale = 1f;
	private float mScale = 1f;

	public SmartTouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The MATRIX scale type is needed for setImageMatrix to take effect; the other scale types
		// ignore the image matrix.
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// If the view has not been laid out yet, its width is 0 and fitImage does nothing;
		// onSizeChanged fits the image again once the size is known.
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			mMode = MODE_DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mLastDistance = distance(event);
			// A pinch starts only when the fingers are more than 10 px apart. This also keeps
			// mLastDistance, the later divisor, well above zero.
			if (mLastDistance > 10f) {
				mMode = MODE_ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mMode == MODE_DRAG) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				mLastX = event.getX();
				mLastY = event.getY();
			} else if (mMode == MODE_ZOOM && event.getPointerCount() >= 2) {
				float distance = distance(event);
				float factor = distance / mLastDistance;
				// Example: with mMinScale 0.5 and mScale 2, fingers moving from 100 to 150 px
				// apart give factor 1.5 and a candidate scale of 3. The cap is 0.5 × 5 = 2.5, so
				// newScale is 2.5 and the factor is recomputed as 1.25.
				float newScale = Math.max(mMinScale, Math.min(mScale * factor, mMinScale * MAX_ZOOM));
				factor = newScale / mScale;
				// Scaling about the midpoint of the first two fingers keeps the content between
				// them in place.
				mMatrix.postScale(factor, factor, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mScale = newScale;
				// The factor is relative to the previous event, so each move applies only the
				// change since then.
				mLastDistance = distance;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger left on the glass carries on panning from where it is.
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(remaining);
			mLastY = event.getY(remaining);
			mMode = MODE_DRAG;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mMode = MODE_NONE;
			break;
		}

		// Returning true claims the gesture, so the following MOVE, POINTER and UP events reach
		// this view.
		setImageMatrix(mMatrix);
		return true;
	}

	private void fitImage() {
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0 || getHeight() == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}

		float dw = drawable.getIntrinsicWidth();
		float dh = drawable.getIntrinsicHeight();
		// The larger ratio makes both sides cover the view. Example: a 1000×500 view and a 500×500
		// image give max(2, 1) = 2, so the image becomes 1000×1000 and is shifted by (0, -250) to
		// centre it.
		mMinScale = Math.max(getWidth() / dw, getHeight() / dh);
		mScale = mMinScale;

		// Reset drops any earlier pan and zoom before the new fit.
		mMatrix.reset();
		mMatrix.postScale(mScale, mScale);
		mMatrix.postTranslate((getWidth() - dw * mScale) / 2, (getHeight() - dh * mScale) / 2);
		setImageMatrix(mMatrix);
	}

	private static float distance(MotionEvent event) {
		if (event.getPointerCount() < 2) {
			return 0f;
		}
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
