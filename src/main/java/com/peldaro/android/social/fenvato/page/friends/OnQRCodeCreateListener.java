/*
 * Callback that receives the bitmap produced for a QR code.
 */
package com.peldaro.android.social.fenvato.page.friends;

import android.graphics.Bitmap;

public interface OnQRCodeCreateListener {
	void onCreatedBitmap(Bitmap bitmap);
}
