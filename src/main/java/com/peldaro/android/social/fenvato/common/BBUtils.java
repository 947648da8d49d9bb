package com.peldaro.android.social.fenvato.common;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.peldaro.android.audio.AudioUtility;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.call.BBContactSectionItem;
import com.peldaro.android.social.fenvato.model.chat.BBChatContactCellItem;
import com.peldaro.android.social.fenvato.page.friends.OnQRCodeCreateListener;
import com.peldaro.android.util.Utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Map;

/**
 * App helpers: image loading (Universal Image Loader), QR codes (zxing), pinyin sort keys and
 * sectioned user lists, sounds, audio durations, clipboard, flags, views by tag and number
 * formats.
 */
public class BBUtils {

	private static final String TAG = "BBUtils";

	private static BBUtils instance;

	private Context mContext;

	public static synchronized BBUtils getInstance(Context context) {
		if (instance == null) {
			instance = new BBUtils(context.getApplicationContext());
		}
		return instance;
	}

	private BBUtils(Context context) {
		mContext = context;
	}

	// ==========================================//
	// Images //
	// ==========================================//
	/**
	 * The app's image loader, set up with the default configuration on first use.
	 */
	public static synchronized ImageLoader getImageLoader(Context context) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
		return imageLoader;
	}

	/**
	 * Shows the image at url in the view, loaded in the background and cached in memory and on
	 * disk.
	 */
	public void loadImage(ImageView imageView, String url) {
		getImageLoader(mContext).displayImage(url, imageView, newDisplayOptions().build());
	}

	/**
	 * As loadImage(imageView, url), with placeholder shown while loading and when the url is
	 * empty or fails.
	 */
	public void loadImage(ImageView imageView, String url, Bitmap placeholder) {
		Drawable drawable = new BitmapDrawable(mContext.getResources(), placeholder);
		DisplayImageOptions options = newDisplayOptions()
				.showImageOnLoading(drawable)
				.showImageForEmptyUri(drawable)
				.showImageOnFail(drawable)
				.build();
		getImageLoader(mContext).displayImage(url, imageView, options);
	}

	private DisplayImageOptions.Builder newDisplayOptions() {
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);
	}

	/**
	 * Encodes text as a width x height black-on-white QR code on a worker thread and hands the
	 * bitmap to the listener on that thread.
	 */
	public void createQRCode(final String text, final int width, final int height, final OnQRCodeCreateListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
					hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
					BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints);

					int[] pixels = new int[width * height];
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++) {
							pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
						}
					}
					Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
					listener.onCreatedBitmap(bitmap);
				} catch (WriterException e) {
					RemoteLogger.e(TAG, "QR code not made: " + e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * The flag drawable named by the lower-case ISO code (e.g. "gb"); null when there is none.
	 */
	public Drawable getFlagDrawable(String isoCode) {
		int resId = mContext.getResources().getIdentifier(isoCode, "drawable", mContext.getPackageName());
		return resId == 0 ? null : mContext.getResources().getDrawable(resId);
	}

	// ==========================================//
	// Names and sections //
	// ==========================================//
	/**
	 * The name with each Chinese character replaced by its upper-case toneless pinyin (e.g.
	 * "王ab" gives "WANGab"); other characters are kept.
	 */
	public static String getPinyinString(String str) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);

		StringBuilder pinyin = new StringBuilder();
		for (char c : str.toCharArray()) {
			String[] readings = null;
			try {
				readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// the format above is a valid combination
			}
			if (readings != null && readings.length > 0) {
				pinyin.append(readings[0]);
			} else {
				pinyin.append(c);
			}
		}
		return pinyin.toString();
	}

	/**
	 * Whether the first character is an ASCII letter or a Chinese character (which sorts by its
	 * pinyin letter).
	 */
	public static boolean isAlphabeticalCharacter(String str) {
		if (Utils.isNullOrEmpty(str)) {
			return false;
		}
		char c = str.charAt(0);
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
				|| Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
	}

	/**
	 * Sorts users by the pinyin of their full name (the user id when there is none), ignoring
	 * case, and returns one list of section headers (BBContactSectionItem) each followed by its
	 * cells (BBChatContactCellItem). A section is named by the first sectionLength letters of
	 * the pinyin name; names not starting with a letter come last under "#".
	 */
	public ArrayList<Object> sortUserListWithSection(ArrayList<BBUserItem> users, int sectionLength) {
		ArrayList<BBUserItem> letterUsers = new ArrayList<BBUserItem>();
		ArrayList<BBUserItem> otherUsers = new ArrayList<BBUserItem>();
		for (BBUserItem user : users) {
			if (isAlphabeticalCharacter(getSortName(user))) {
				letterUsers.add(user);
			} else {
				otherUsers.add(user);
			}
		}
		Comparator<BBUserItem> byPinyin = new Comparator<BBUserItem>() {
			@Override
			public int compare(BBUserItem user1, BBUserItem user2) {
				return getPinyinString(getSortName(user1)).compareToIgnoreCase(getPinyinString(getSortName(user2)));
			}
		};
		Collections.sort(letterUsers, byPinyin);
		Collections.sort(otherUsers, byPinyin);
		letterUsers.addAll(otherUsers);

		ArrayList<Object> items = new ArrayList<Object>();
		BBContactSectionItem section = null;
		int sectionCount = 0;
		for (BBUserItem user : letterUsers) {
			String name = getSortName(user);
			String sectionName = "#";
			if (isAlphabeticalCharacter(name)) {
				String pinyin = getPinyinString(name);
				sectionName = pinyin.substring(0, Math.min(sectionLength, pinyin.length()));
			}
			if (section == null || !section.sectionName.equalsIgnoreCase(sectionName)) {
				section = new BBContactSectionItem();
				section.sectionName = sectionName;
				section.sectionIndex = sectionCount++;
				section.listIndex = items.size();
				items.add(section);
			}
			BBChatContactCellItem cell = new BBChatContactCellItem();
			cell.sectionIndex = section.sectionIndex;
			cell.dataItem = user;
			items.add(cell);
		}
		return items;
	}

	private static String getSortName(BBUserItem user) {
		String fullName = user.getFullName();
		return Utils.isNullOrEmpty(fullName) ? (user.userId == null ? "" : user.userId) : fullName;
	}

	// ==========================================//
	// Sound //
	// ==========================================//
	/**
	 * Plays assets/&lt;fileName&gt; once or looping; AudioUtility.stopSound() stops it.
	 */
	public void playSound(String fileName, boolean loop) {
		AudioUtility.getInstance(mContext).playSound(fileName, loop);
	}

	/**
	 * The length of the audio file in milliseconds; 0 when it cannot be read.
	 */
	public long getDurationFromAudioFile(String filePath) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(filePath);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return duration == null ? 0 : Long.parseLong(duration);
		} catch (RuntimeException e) {
			RemoteLogger.w(TAG, "No duration for " + filePath);
			return 0;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// already released
			}
		}
	}

	// ==========================================//
	// Device //
	// ==========================================//
	/**
	 * Wi-Fi bump needs the location: a device without location, or an app not allowed to use it,
	 * is restricted.
	 */
	public boolean isRestrictedPhoneForWifiBump() {
		PackageManager pm = mContext.getPackageManager();
		boolean hasLocation = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION);
		boolean allowed = mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| mContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		return !hasLocation || !allowed;
	}

	public void copyToClipboard(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	// ==========================================//
	// Views //
	// ==========================================//
	/**
	 * The first view in the tree (the group itself included) whose tag equals tag; null if none.
	 */
	public View getViewByTag(ViewGroup group, String tag) {
		return group.findViewWithTag(tag);
	}

	/**
	 * Every view in the tree (the group itself included) whose tag equals tag, in tree order.
	 */
	public ArrayList<View> getViewsByTag(ViewGroup group, String tag) {
		ArrayList<View> views = new ArrayList<View>();
		collectViewsByTag(group, tag, views);
		return views;
	}

	private void collectViewsByTag(View view, String tag, ArrayList<View> views) {
		if (tag.equals(view.getTag())) {
			views.add(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectViewsByTag(group.getChildAt(i), tag, views);
			}
		}
	}

	// ==========================================//
	// Numbers //
	// ==========================================//
	/**
	 * A phone number as bulk SMS gateways take it: digits only, international prefix without
	 * "+" or "00" (e.g. "+44 7700-900000" gives "447700900000").
	 */
	public String convertNumberToBulkSmsFormat(String phoneNo) {
		String digits = phoneNo.replaceAll("[^0-9]", "");
		return digits.startsWith("00") ? digits.substring(2) : digits;
	}

	/**
	 * Drops zero decimals from the numbers in a message: "10.0" becomes "10", "2.50" "2.5".
	 */
	public static String validateDigital(String message) {
		return message.replaceAll("(\\d+)\\.0+(?!\\d)", "$1").replaceAll("(\\d+\\.\\d*?[1-9])0+(?!\\d)", "$1");
	}
}
