package com.peldaro.android.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks a picture with the camera or from the gallery. The activity starts the picker with
 * request code 100 (camera) or 101 (gallery) and must forward that result to
 * onActivityResult. The picture ends up as a new file under files/pictures, whose path goes to
 * the listener.
 */
public class PickPicture {

	public static final int REQUEST_CODE_CAMERA = 100;
	public static final int REQUEST_CODE_GALLERY = 101;

	private static final String PICTURES_DIR = "pictures";

	private static PickPicture instance;

	private Activity mActivity;
	private OnPickPictureCompleteListener mListener;
	// Where the camera is asked to write the picture.
	private File mCameraFile;

	public static synchronized PickPicture getInstance(Activity activity) {
		if (instance == null) {
			instance = new PickPicture();
		}
		instance.mActivity = activity;
		return instance;
	}

	// ==========================================//
	// Pick //
	// ==========================================//
	public void pickPictureFromCamera(OnPickPictureCompleteListener listener) {
		mListener = listener;
		mCameraFile = newPictureFile();
		Uri output = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", mCameraFile);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		mActivity.startActivityForResult(intent, REQUEST_CODE_CAMERA);
	}

	public void pickPictureFromGallery(OnPickPictureCompleteListener listener) {
		mListener = listener;

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		mActivity.startActivityForResult(intent, REQUEST_CODE_GALLERY);
	}

	/**
	 * Takes the picker's result: the listener gets the picture's file path, or the failure. A
	 * cancelled pick calls neither.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		OnPickPictureCompleteListener listener = mListener;
		if (listener == null || resultCode != Activity.RESULT_OK) {
			return;
		}
		mListener = null;

		try {
			File picture;
			if (requestCode == REQUEST_CODE_CAMERA) {
				picture = takeCameraPicture(data);
			} else if (requestCode == REQUEST_CODE_GALLERY) {
				picture = copyGalleryPicture(data);
			} else {
				return;
			}
			listener.onCompleted(picture.getAbsolutePath());
		} catch (IOException e) {
			listener.onFailed(e);
		}
	}

	// ==========================================//
	// Files //
	// ==========================================//
	/**
	 * The camera writes the full picture to mCameraFile; a camera that ignores the output only
	 * returns a small bitmap in the "data" extra, which is saved there instead.
	 */
	private File takeCameraPicture(Intent data) throws IOException {
		if (mCameraFile.length() > 0) {
			return mCameraFile;
		}
		Bundle extras = data == null ? null : data.getExtras();
		Bitmap bitmap = extras == null ? null : (Bitmap) extras.get("data");
		if (bitmap == null) {
			throw new IOException("The camera returned no picture");
		}
		OutputStream out = new FileOutputStream(mCameraFile);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
		return mCameraFile;
	}

	private File copyGalleryPicture(Intent data) throws IOException {
		Uri uri = data == null ? null : data.getData();
		if (uri == null) {
			throw new IOException("The gallery returned no picture");
		}
		InputStream in = mActivity.getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new IOException("Cannot open " + uri);
		}
		File picture = newPictureFile();
		OutputStream out;
		try {
			out = new FileOutputStream(picture);
		} catch (IOException e) {
			in.close();
			throw e;
		}
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
		return picture;
	}

	private File newPictureFile() {
		File dir = new File(mActivity.getFilesDir(), PICTURES_DIR);
		dir.mkdirs();
		return new File(dir, "picture_" + System.currentTimeMillis() + ".jpg");
	}
}
