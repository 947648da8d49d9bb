package com.peldaro.android.social.fenvato.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class BBGroupPhotoView extends LinearLayout {

	private ArrayList<String> mPhotoUrls;

	public BBGroupPhotoView(Context context) {
		super(context);
	}

	public BBGroupPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BBGroupPhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A null or empty list leaves the layout unchanged.
	 */
	public void setPhotos(ArrayList<String> photoUrls) {
		mPhotoUrls = photoUrls;

		initUI();
	}

	private void initUI() {
		if (mPhotoUrls != null && mPhotoUrls.size() != 0) {
			// Rows are the square root of the count, rounded: 5 photos give 2 rows. 5 / 2 is
			// 2.5, rounded up by ceil, so there are 3 columns.
			int rowCount = (int) Math.round(Math.sqrt(mPhotoUrls.size()));
			int columnCount = (int) Math.ceil(mPhotoUrls.size() / (double) rowCount);
		}
	}
}
