/*
 * Shows one contact's photo, name and phone numbers, rebuilt from a JSON string in the launching
 * intent, and acts on the number the user taps. onCreate decodes the contact and reads the
 * optional action before calling setContentView. initUI binds every view from mContactItem, so it
 * relies on that decode having already run. With no action, a tapped number opens the keypad
 * screen; with an action, the number is handed back to the caller as a result.
 */
package com.peldaro.android.social.fenvato.page.call;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvato.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.peldaro.android.social.fenvato.common.BBUriDeserializer;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.model.call.BBContactItem;
import com.peldaro.android.ui.common.CircleImageView;

import java.io.InputStream;
import java.lang.reflect.Type;

public class BBCallContactDetailActivity extends BBCommonActivity {
	/**
	 * Key for the contact JSON. The sender has to write Uri fields in the form BBUriDeserializer
	 * reads back.
	 */
	public static final String				EXTRA_CONTACT = "extra_contact";
	/**
	 * Key for an optional string. Only its presence matters here, because mAction is only ever
	 * compared with null.
	 */
	public static final String				EXTRA_ACTION = "extra_action";
	public static final String				JUST_BACK = "just_back";
	
	private ImageButton						mBTBack = null;
	
	private CircleImageView					mIVPhoto = null;
	private TextView						mTVName = null;
	private ListView						mLVPhoneNumbers = null;
	private BBCallContactDetailAdapter		mContactDetailAdapter = null;
	
	private BBContactItem					mContactItem = null;
	private String							mAction = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String contactItemJsonString = getIntent().getStringExtra(EXTRA_CONTACT);
		// The Uri adapter lets Gson rebuild photoUri, and the TypeToken gives Gson the target
		// class.
		Gson gson = new GsonBuilder()
										.registerTypeAdapter(Uri.class, new BBUriDeserializer()).create();
		Type contactType = new TypeToken<BBContactItem>(){}.getType();
		mContactItem = gson.fromJson(contactItemJsonString, contactType);
		
		mAction = getIntent().getStringExtra(BBCallContactDetailActivity.EXTRA_ACTION);
		
		setContentView(R.layout.activity_call_contact_detail);
	}

	@Override
	public boolean supportOffline() {
		return true;
	}

	@Override
	protected void initUI() {
		mBTBack = (ImageButton)findViewById(R.id.ibBack);
		mBTBack.setOnClickListener(mBTBackClickListener);
		
		mIVPhoto = (CircleImageView)findViewById(R.id.ivPhoto);
		// The stream is closed by try-with-resources, and any failure while opening or decoding
		// falls back to the placeholder image.
		if(mContactItem.photoUri != null) {
			try (InputStream photoStream = getContentResolver().openInputStream(mContactItem.photoUri)) {
				mIVPhoto.setImageDrawable(Drawable.createFromStream(photoStream, null));
			}
			catch (Exception e) {
				mIVPhoto.setImageResource(R.drawable.ic_empty_user);
			}
		}
		else {
			mIVPhoto.setImageResource(R.drawable.ic_empty_user);
		}

		mTVName = (TextView)findViewById(R.id.tvName);
		mTVName.setText(mContactItem.displayName);
		
		mLVPhoneNumbers = (ListView)findViewById(R.id.lvPhoneNumbers);
		mLVPhoneNumbers.setOnItemClickListener(mLVPhoneNumbersItemClickListener);
		// The adapter gets the contact's own phoneNumbers list, so a list position is also an
		// index into mContactItem.phoneNumbers.
		mContactDetailAdapter = new BBCallContactDetailAdapter(this, 0, mContactItem.phoneNumbers);
		mLVPhoneNumbers.setAdapter(mContactDetailAdapter);
	}
	
	private View.OnClickListener				mBTBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			finish();
		}
	};
	
	private AdapterView.OnItemClickListener		mLVPhoneNumbersItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) {
			// position indexes the same list the adapter was built on.
			String phoneNo = mContactItem.phoneNumbers.get(position).phoneNo;
			
			// No action: open the keypad with the number and close this screen.
			if(mAction == null) {
				Intent intent = new Intent(BBCallContactDetailActivity.this, BBCallKeypadActivity.class);
				intent.putExtra(BBCallContactsActivity.EXTRA_PHONE_NO, phoneNo);
				startActivity(intent);
				
				finishWithoutAnimation();
			}
			else {
				Intent intent = new Intent();
				intent.putExtra(BBCallContactsActivity.EXTRA_PHONE_NO, phoneNo);
				// Result code 100 is not RESULT_CANCELED (0), so BBCallContactsActivity treats it
				// as a pick and passes the intent on.
				setResult(100, intent);
				
				finishWithoutAnimation();
			}
		}
	};
}
