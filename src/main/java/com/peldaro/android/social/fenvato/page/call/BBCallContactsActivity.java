/*
 * Lists device contacts under section headers with a search box, and opens a detail screen for the
 * chosen contact. initUI shows BBContactHelper's current list at once, then asks it to reload and
 * swaps in the new list when loading finishes. mContactList keeps the last full list. mItems is
 * the flattened header-and-contact list the adapter shares, so every change to it is followed by
 * notifyDataSetChanged. A number picked on the detail screen comes back through onActivityResult
 * and is forwarded to this screen's own caller.
 */
package com.peldaro.android.social.fenvato.page.call;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvato.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.peldaro.android.social.fenvato.BBAppSetting;
import com.peldaro.android.social.fenvato.common.BBContactHelper;
import com.peldaro.android.social.fenvato.common.BBUriSerializer;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.common.ui.BBPinnedIndexableListView;
import com.peldaro.android.social.fenvato.model.call.BBContactCellItem;
import com.peldaro.android.social.fenvato.model.call.BBContactItem;

import java.util.ArrayList;

public class BBCallContactsActivity extends BBCommonActivity {
	/**
	 * Used both as the request code for the detail screen and, through setResult(requestCode, …),
	 * as the result code this screen returns.
	 */
	public static final int					REQUEST_CODE_PICK_CONTACT = 100;
	
	/**
	 * Extra key for the picked number, used for the keypad intent and for results.
	 */
	public static final String				EXTRA_PHONE_NO = "extra_phone_no";
	
	private ImageButton						mBTBack = null;
	
	private ProgressBar						mProgressBar = null;
	
	private EditText						mETSearch = null;
	private BBPinnedIndexableListView		mILVContacts = null;
	private BBCallContactsAdapter			mContactsAdapter = null;
	
	private ArrayList<BBContactItem>		mContactList = new ArrayList<BBContactItem>();
	/**
	 * The adapter holds this exact list object, so it is cleared and refilled in place and never
	 * reassigned.
	 */
	private ArrayList<Object>				mItems = new ArrayList<Object>();
	
	/**
	 * Passed on to the detail screen only when present. That decides whether a tapped number opens
	 * the keypad or becomes a result.
	 */
	private String							mAction = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mAction = getIntent().getStringExtra(BBCallContactDetailActivity.EXTRA_ACTION);
		
		setContentView(R.layout.activity_call_contacts);
	}

	@Override
	public boolean supportOffline() {
		return true;
	}

	@Override
	protected void initUI() {
		((TextView)findViewById(R.id.tvTitle)).setText(R.string.international_call_contacts);
		
		mBTBack = (ImageButton)findViewById(R.id.ibBack);
		mBTBack.setOnClickListener(mBTBackClickListener);
		
		mProgressBar = (ProgressBar)findViewById(R.id.progress);
		
		mETSearch = (EditText)findViewById(R.id.etSearch);
		mETSearch.addTextChangedListener(mETSearchTextChangedListener);
		
		mILVContacts = (BBPinnedIndexableListView)findViewById(R.id.lvContacts);
		// Fast scroll takes its index letters from the adapter's SectionIndexer methods.
		mILVContacts.setFastScrollEnabled(true);
		mILVContacts.setFastScrollAlwaysVisible(true);
		mILVContacts.setOnItemClickListener(mLVContactsItemClickListener);
		mContactsAdapter = new BBCallContactsAdapter(this, 0, mItems);
		mILVContacts.setAdapter(mContactsAdapter);
		
		refreshUI();
	}
	
	private void refreshUI() {
		// Shows whatever list the helper already has, then starts a reload that replaces it.
		refreshContactList(BBContactHelper.getInstance(this).getContactList());
		
		//update contactList
		getContactList();
	}
	
    private void getContactList() {
    	mProgressBar.setVisibility(View.VISIBLE);
    	
    	// The progress bar is hidden only when this callback runs.
    	BBContactHelper.getInstance(this).loadContactList(new BBContactHelper.BBContactHelperListener() {
			@Override
			public void onLoadFinished(ArrayList<BBContactItem> contactList) {
				refreshContactList(contactList);
				
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		});
    }
    
    private void refreshContactList(ArrayList<BBContactItem> contactList) {
    	// The rebuilt list ignores any text in the search box. The filter is applied again only on
    	// the next text change.
    	mContactList = contactList;
    	
    	mItems.clear();
    	mItems.addAll(BBCallUtils.getInstance(this).getContactListWithSections(mContactList));
    	mContactsAdapter.notifyDataSetChanged();
    	mILVContacts.setFastScrollEnabled(true);
    }
	
	private void searchContacts(CharSequence search) {
		mItems.clear();
		
		// Empty search text restores the full sectioned list.
		if(search.length() == 0) {
			mItems.addAll(BBCallUtils.getInstance(this).getContactListWithSections(mContactList));
		}
		else {
			ArrayList<BBContactItem> filteredContactList = new ArrayList<BBContactItem>();
			
			// Matching is a case-insensitive substring test in the app locale. For example,
			// searching "ANN" lowercases to "ann" and matches "Joanne".
			for (int i = 0; i < mContactList.size(); i++) {
				BBContactItem contact = mContactList.get(i);
				
				String member_name = contact.displayName;
				String strLowerName = member_name.toLowerCase(BBAppSetting.getInstance(this).getLocale());
				String strSearchLowerName = search.toString().toLowerCase(BBAppSetting.getInstance(this).getLocale());
				
				if(strLowerName.contains(strSearchLowerName)) {
					filteredContactList.add(contact);
				}
			}
			
			// The filtered contacts are sectioned again, so headers appear only for groups that
			// still have matches.
			mItems.addAll(BBCallUtils.getInstance(this).getContactListWithSections(filteredContactList));
		}

		mContactsAdapter.notifyDataSetChanged();
    	mILVContacts.setFastScrollEnabled(true);
	}
	
    private View.OnClickListener			mBTBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			finish();
		}
	};
	
	private TextWatcher						mETSearchTextChangedListener = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Each keystroke filters the full mContactList again, not the previous results.
			searchContacts(s);	
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		
		@Override
		public void afterTextChanged(Editable s) { }
	};

	private AdapterView.OnItemClickListener	mLVContactsItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) {
			// Taps on section headers are ignored; only contact cells open the detail screen.
			if(BBContactCellItem.class.isInstance(mItems.get(position))) {
				BBContactCellItem contactCell = (BBContactCellItem)mItems.get(position);
				BBContactItem contact = contactCell.dataItem;

				Intent intent = new Intent(BBCallContactsActivity.this, BBCallContactDetailActivity.class);
				
				// BBUriSerializer writes photoUri in the form the detail screen's
				// BBUriDeserializer expects.
				Gson gson = new GsonBuilder().registerTypeAdapter(Uri.class, new BBUriSerializer()).create();
			    String contactJsonString = gson.toJson(contact);
				
				intent.putExtra(BBCallContactDetailActivity.EXTRA_CONTACT, contactJsonString);
				if(mAction != null) {
					intent.putExtra(BBCallContactDetailActivity.EXTRA_ACTION, mAction);
				}
				
				startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_CODE_PICK_CONTACT : {
				// If the detail screen opened the keypad instead, it sets no result, which Android
				// reports as RESULT_CANCELED, so this screen stays open.
				if(resultCode != RESULT_CANCELED) {
					// Forwards the picked number with result code 100.
					setResult(requestCode, data);
					finishWithoutAnimation();
				}
				break;
			}
			default : {
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}
}
