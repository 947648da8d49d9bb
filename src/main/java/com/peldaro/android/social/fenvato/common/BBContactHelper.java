package com.peldaro.android.social.fenvato.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.call.BBContactItem;
import com.peldaro.android.social.fenvato.model.call.BBPhoneNumberItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The device contacts that have a phone number, read from the contacts provider. getContactList()
 * gives the last loaded list (empty before the first load); loadContactList() reads them again
 * on a worker thread.
 */
public class BBContactHelper {

	public interface BBContactHelperListener {
		/**
		 * Called on the UI thread with the new list.
		 */
		void onLoadFinished(ArrayList<BBContactItem> contactList);
	}

	private static final String TAG = "BBContactHelper";

	private static final String[] PROJECTION = { Phone.CONTACT_ID, Phone.DISPLAY_NAME,
			Phone.PHOTO_THUMBNAIL_URI, Phone.NUMBER, Phone.TYPE, Phone.IS_SUPER_PRIMARY };

	private static BBContactHelper instance;

	private Context mContext;
	private ArrayList<BBContactItem> mContactList = new ArrayList<BBContactItem>();

	public static synchronized BBContactHelper getInstance(Context context) {
		if (instance == null) {
			instance = new BBContactHelper(context.getApplicationContext());
		}
		return instance;
	}

	private BBContactHelper(Context context) {
		mContext = context;
	}

	public synchronized ArrayList<BBContactItem> getContactList() {
		return mContactList;
	}

	public void loadContactList(final BBContactHelperListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<BBContactItem> contactList = readContacts();
				synchronized (BBContactHelper.this) {
					mContactList = contactList;
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						listener.onLoadFinished(contactList);
					}
				});
			}
		}).start();
	}

	/**
	 * One item per contact, in display-name order, with all its numbers; the main number is the
	 * default (super primary) one, else the first.
	 */
	private ArrayList<BBContactItem> readContacts() {
		LinkedHashMap<String, BBContactItem> contacts = new LinkedHashMap<String, BBContactItem>();
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(Phone.CONTENT_URI, PROJECTION, null, null,
					Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
			while (cursor != null && cursor.moveToNext()) {
				String contactId = cursor.getString(0);
				BBContactItem contact = contacts.get(contactId);
				if (contact == null) {
					contact = new BBContactItem();
					contact.contactId = contactId;
					contact.displayName = cursor.getString(1);
					String photoUri = cursor.getString(2);
					contact.photoUri = photoUri == null ? null : Uri.parse(photoUri);
					contacts.put(contactId, contact);
				}
				BBPhoneNumberItem number = new BBPhoneNumberItem();
				number.phoneNo = cursor.getString(3);
				number.phoneType = cursor.getInt(4);
				if (cursor.getInt(5) != 0) {
					contact.mainPhoneNoIndex = contact.phoneNumbers.size();
				}
				contact.phoneNumbers.add(number);
			}
		} catch (SecurityException e) {
			// READ_CONTACTS not granted: no contacts
			RemoteLogger.w(TAG, "Contacts not readable: " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return new ArrayList<BBContactItem>(contacts.values());
	}
}
