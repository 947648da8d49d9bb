package com.peldaro.android.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Patterns;
import android.view.View;

import com.fenvato.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers: strings, phone prefixes, dates, app version, files and progress dialogs.
 */
public class Utils {

	// The one waiting dialog showWaitingDlg opens and hideWaitingDlg closes.
	private static ProgressDialog mWaitingDlg;

	// ==========================================//
	// Strings //
	// ==========================================//
	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Equality that also holds for two nulls; a null never equals a non-null string.
	 */
	public static boolean equalsStringExceptNull(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equals(str2);
	}

	/**
	 * Whether str contains keyword, ignoring case; false when either is null.
	 */
	public static boolean containInSensitiveString(String str, String keyword) {
		if (str == null || keyword == null) {
			return false;
		}
		return str.toLowerCase(Locale.getDefault()).contains(keyword.toLowerCase(Locale.getDefault()));
	}

	/**
	 * A name (or user id) of letters, digits, spaces, '.', '\'', '-' and '_', with at least one
	 * letter or digit.
	 */
	public static boolean checkNameFormat(String name) {
		return name != null && name.matches("[\\p{L}\\p{M}\\p{N} .'_-]*[\\p{L}\\p{N}][\\p{L}\\p{M}\\p{N} .'_-]*");
	}

	public static boolean checkEmailFormat(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Whether str has a character other than an ASCII letter, a digit, '.', '-' or '_'.
	 */
	public static boolean hasSpecialCharacters(String str) {
		return str != null && !str.matches("[A-Za-z0-9._-]*");
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of str.
	 */
	public static String md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ==========================================//
	// Phone numbers //
	// ==========================================//
	/**
	 * "44" and "+44" both give "+44"; null or empty gives "".
	 */
	public static String getPhoneNoWithPlus(String phoneNo) {
		if (isNullOrEmpty(phoneNo)) {
			return "";
		}
		return phoneNo.startsWith("+") ? phoneNo : "+" + phoneNo;
	}

	/**
	 * "+44" and "44" both give "44".
	 */
	public static String getPhoneNoWithoutPlus(String phoneNo) {
		return phoneNo.startsWith("+") ? phoneNo.substring(1) : phoneNo;
	}

	// ==========================================//
	// Time //
	// ==========================================//
	public static long getTimeMilis() {
		return System.currentTimeMillis();
	}

	/**
	 * The start (00:00:00.000, device time zone) of the day that millis falls in.
	 */
	public static long getDateTimeMilis(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Formats millis with a SimpleDateFormat pattern, e.g. "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getDateString(long millis, String format) {
		return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(millis));
	}

	// ==========================================//
	// App //
	// ==========================================//
	public static String getAppVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "" : info.versionName;
	}

	public static int getAppVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	/**
	 * The version shown to the user: the version name.
	 */
	public static String getVersion(Context context) {
		return getAppVersionName(context);
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean isConnected(Context context) {
		return NetworkUtils.isNetworkAvailable(context);
	}

	// ==========================================//
	// Files and views //
	// ==========================================//
	/**
	 * Creates the directory and any missing parents.
	 */
	public static void createDir(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * Draws the view, at its laid-out size, into a new bitmap.
	 */
	public static Bitmap loadBitmapFromView(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	// ==========================================//
	// Dialogs //
	// ==========================================//
	/**
	 * Shows a spinning progress dialog with the message and returns it.
	 */
	public static ProgressDialog openNewDialog(Context context, String message, boolean cancelable,
			boolean cancelOnTouchOutside) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
		dialog.show();
		return dialog;
	}

	/**
	 * Opens the waiting dialog (closing an earlier one); hideWaitingDlg closes it.
	 */
	public static ProgressDialog showWaitingDlg(Activity activity, String message, boolean cancelable) {
		hideWaitingDlg();
		mWaitingDlg = openNewDialog(activity, message, cancelable, false);
		return mWaitingDlg;
	}

	public static ProgressDialog showWaitingDlg(Activity activity) {
		return showWaitingDlg(activity, activity.getString(R.string.waiting), false);
	}

	public static void hideWaitingDlg() {
		if (mWaitingDlg != null && mWaitingDlg.isShowing()) {
			mWaitingDlg.dismiss();
		}
		mWaitingDlg = null;
	}
}
