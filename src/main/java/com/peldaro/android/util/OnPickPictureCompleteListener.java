package com.peldaro.android.util;

/**
 * Result of PickPicture: the path of the picked or captured image file, or the failure.
 */
public interface OnPickPictureCompleteListener {
	void onCompleted(String filePath);

	void onFailed(Exception exception);
}
