/*
 * Lets the user pan and zoom an image loaded from a file path and saves the part under a crop
 * overlay as a JPEG. The crop type from the intent chooses the overlay: a circle for profile and
 * card logo, or a card-shaped rectangle for card front and back. Touches on the container are
 * forwarded to the zoomable image view. Done snapshots the image view, cuts out the overlay's
 * rectangle, writes it to a fixed file in the app's files directory and returns that path in the
 * result intent.
 */
package com.peldaro.android.social.fenvato.common.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fenvato.R;
import com.peldaro.android.ui.common.AspectRatioImageView;
import com.peldaro.android.ui.common.CircleImageView;
import com.peldaro.android.ui.common.SmartTouchImageView;
import com.peldaro.android.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BBCropImageActivity extends BBCommonActivity {

	public static final String PREFS_KEY_IMAGE_FILE_PATH = "image_file_path";
	public static final String CROP_BITMAP_KEY = "croppedbitmap";
	public static final String CROP_TYPE_KEY = "crop_type";

	public static final int CROP_TYPE_PROFILE = 1;
	public static final int CROP_TYPE_CARDLOGO = 2;
	public static final int CROP_TYPE_CARDFRONT = 3;
	public static final int CROP_TYPE_CARDBACK = 4;

	public static final String FILENAME_CROP_PICTURE = ".camera.png";

	public static final String INTENT_KEY_FILEPATH = "filepath";
	private Bitmap mProfileImage;

	private SmartTouchImageView mTouchImageView;
	private ViewGroup mVGImageContainer;

	private Button mBTDone;

	private CircleImageView mCircleImageView;
	private AspectRatioImageView mRectImageView;

	private String mProfileImagePath;

	private int mCropType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// loadImage later decodes this path; if the extra is missing or the file can't be decoded,
		// decodeFile returns null and the image view is given a null bitmap.
		mProfileImagePath = getIntent().getStringExtra(PREFS_KEY_IMAGE_FILE_PATH);

		setContentView(R.layout.activity_crop_image);
	}

	@Override
	public boolean supportOffline() {
		return true;
	}

	@Override
	public boolean shouldbePassedLogin() {
		return false;
	}

	@Override
	protected void initUI() {
		mTouchImageView = (SmartTouchImageView) findViewById(R.id.touchImageView);
		mCircleImageView = (CircleImageView) findViewById(R.id.ivCropCircle);
		mRectImageView = (AspectRatioImageView) findViewById(R.id.ivCropRect);
		mVGImageContainer = (ViewGroup) findViewById(R.id.llImageContainer);
		mVGImageContainer.setOnTouchListener(mTouchListener);

		mBTDone = (Button) findViewById(R.id.btDone);
		mBTDone.setOnClickListener(mDoneClickListener);

		// adjustCropRegion sets mCropType, which saveBitmapInTempFileFromCropRegion later reads to
		// pick the overlay to crop with.
		loadImage();
		adjustCropRegion();
	}

	private void adjustCropRegion() {

		Intent intent = getIntent();
		// An unknown or missing type matches no branch, so the visibilities set by the layout are
		// left as they are.
		mCropType = intent.getExtras().getInt(CROP_TYPE_KEY);

		if (mCropType == CROP_TYPE_PROFILE) {
			mCircleImageView.setVisibility(View.VISIBLE);
			mRectImageView.setVisibility(View.GONE);
			mCircleImageView
					.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 5.0f));
		} else if (mCropType == CROP_TYPE_CARDLOGO) {
			mCircleImageView.setVisibility(View.VISIBLE);
			mRectImageView.setVisibility(View.GONE);
			mCircleImageView
					.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		} else if (mCropType == CROP_TYPE_CARDFRONT || mCropType == CROP_TYPE_CARDBACK) {
			mCircleImageView.setVisibility(View.GONE);
			mRectImageView.setVisibility(View.VISIBLE);

			if (mCropType == CROP_TYPE_CARDFRONT) {
				mRectImageView.setImageResource(R.drawable.iv_card_front);
			} else {
				mRectImageView.setImageResource(R.drawable.iv_card_back);
			}
		}
	}

	private void loadImage() {
		mProfileImage = BitmapFactory.decodeFile(mProfileImagePath);
		mTouchImageView.setImageBitmap(mProfileImage);
	}

	@SuppressLint("ClickableViewAccessibility")
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true consumes every touch on the container, so the image view receives the
			// whole gesture.
			mTouchImageView.onTouchEvent(event);

			return true;
		}
	};

	private View.OnClickListener mDoneClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A failed save returns an empty string, which is still sent back with RESULT_OK.
			String filepath = saveBitmapInTempFileFromCropRegion();

			Intent intent = new Intent();
			intent.putExtra(INTENT_KEY_FILEPATH, filepath);
			setResult(RESULT_OK, intent);
			finish();

		}
	};

	public String saveBitmapInTempFileFromCropRegion() {
		// The snapshot holds what the image view currently shows, so the crop keeps the user's pan
		// and zoom.
		Bitmap imageToCrop = Utils.loadBitmapFromView(mTouchImageView);
		int w, h, left, top;

		// The rectangle overlay is used only for card front and back; every other type crops with
		// the circle's bounds.
		if (mCropType == CROP_TYPE_CARDFRONT || mCropType == CROP_TYPE_CARDBACK) {
			w = mRectImageView.getWidth();
			h = mRectImageView.getHeight();
			// getX and getY are positions inside the overlay's parent; they are used as source
			// coordinates in the snapshot.
			left = (int) mRectImageView.getX();
			top = (int) mRectImageView.getY();
		} else {
			w = mCircleImageView.getWidth();
			h = mCircleImageView.getHeight();
			left = (int) mCircleImageView.getX();
			top = (int) mCircleImageView.getY();
		}

		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Rect rect = new Rect(0, 0, w, h);

		// Copies the overlay-sized rectangle into a bitmap of the same size. For example, a
		// 300x300 circle at (50, 120) takes source Rect(50, 120, 350, 420) and draws it into (0,
		// 0, 300, 300).
		canvas.drawBitmap(imageToCrop, new Rect(left, top, left + w, top + h),
				rect, null);

		// The snapshot is recycled once drawn, because only the cropped copy is needed.
		imageToCrop.recycle();

		ByteArrayOutputStream outstr = new ByteArrayOutputStream();
		// JPEG at quality 50 drops transparency, so a circle crop is saved as its full square
		// bounds.
		boolean ret = output.compress(Bitmap.CompressFormat.JPEG, 50, outstr);
		if (ret) {
			try {
				String filename = getFilesDir() + "/" + FILENAME_CROP_PICTURE;

				// Deleting the old file first means the fixed name always holds only the latest
				// crop.
				if (new File(filename).exists()) {
					new File(filename).delete();
				}

				FileOutputStream fos = new FileOutputStream(filename);
				try {
					fos.write(outstr.toByteArray());
				} finally {
					fos.close();
				}

				return filename;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return "";
	}

}
