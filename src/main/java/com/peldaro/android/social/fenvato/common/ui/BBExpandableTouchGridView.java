package com.peldaro.android.social.fenvato.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * GridView that, when expanded, is as high as all its rows (to sit inside a scrolling page), and
 * tells a listener about taps on empty space, where no item is.
 */
public class BBExpandableTouchGridView extends GridView {

	public interface BBTouchGridViewListener {
		public void onNoItemClick();
	}

	private boolean mExpanded;
	private BBTouchGridViewListener mNoItemClickListener;
	private boolean mDownOnNoItem;

	public BBExpandableTouchGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setExpanded(boolean expanded) {
		mExpanded = expanded;
		requestLayout();
	}

	public void setOnNoItemClickListener(BBTouchGridViewListener listener) {
		mNoItemClickListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mExpanded) {
			// The largest size a measure spec holds: every row is laid out.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int position = pointToPosition((int) event.getX(), (int) event.getY());

		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownOnNoItem = (position == INVALID_POSITION);
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			if (mDownOnNoItem && position == INVALID_POSITION && mNoItemClickListener != null) {
				mNoItemClickListener.onNoItemClick();
			}
			mDownOnNoItem = false;
		}

		return super.onTouchEvent(event);
	}
}
