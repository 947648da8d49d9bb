/*
 * Lists the current user's friends in a sectioned, fast-scrolling list, with a search box that
 * filters it as the user types. Friends come from the current BBUserItem. refreshUI and
 * searchFriends rebuild mFriendList in place, since it is the list the adapter was built on, and
 * then notify the adapter. loadFriendList draws the cached friends, starts a server refresh and
 * redraws when that completes; onResume redraws as well. Tapping a contact row opens
 * BBFriendProfileActivity with that friend's user id.
 */
package com.peldaro.android.social.fenvato.page.friends;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBUtils;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.common.ui.BBPinnedIndexableListView;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.chat.BBChatContactCellItem;
import com.peldaro.android.social.fenvato.page.chat.BBContactsAdapter;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureCommonAPICompleteListener;

import java.util.ArrayList;

public class BBFriendsActivity extends BBCommonActivity {
	private ProgressBar mProgressBar;
	private EditText mETSearch;
	private BBPinnedIndexableListView mLVFriends;
	private ImageButton mBTBack;
	
	/**
	 * Backing list shared with mFriendsAdapter, so it is cleared and refilled rather than
	 * replaced. It is typed Object because the sorted result can hold entries other than
	 * BBChatContactCellItem, which the click handler ignores.
	 */
	private ArrayList<Object> mFriendList = new ArrayList<Object>();
	/**
	 * Snapshot of the friends taken on each refreshUI; searchFriends filters this list rather than
	 * fetching again.
	 */
	private ArrayList<BBUserItem> mUserList = new ArrayList<BBUserItem>();
	private BBContactsAdapter mFriendsAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends);
	}
	
	@Override
	public boolean supportOffline() {
		return true;
	}
	
	@Override
	protected void initUI() {
		mBTBack = (ImageButton)findViewById(R.id.ibBack);
		mBTBack.setOnClickListener(mBTBackClickListener);
		
		mProgressBar = (ProgressBar)findViewById(R.id.progress);
		mETSearch = (EditText)findViewById(R.id.etSearch);
		mETSearch.addTextChangedListener(mETSearchTextChangedListener);
		mLVFriends = (BBPinnedIndexableListView)findViewById(R.id.lvFriends);
		mLVFriends.setFastScrollEnabled(true);
		mLVFriends.setFastScrollAlwaysVisible(true);
		mLVFriends.setOnItemClickListener(mLVFriendsItemClickListener);
		mFriendsAdapter = new BBContactsAdapter(this, 0, mFriendList);
		mLVFriends.setAdapter(mFriendsAdapter);
		
		loadFriendList();
	}
	
	private void loadFriendList() {
		refreshUI();
		
		mProgressBar.setVisibility(View.VISIBLE);
		BBUserItem userItem = BBUserItem.getCurrUserItem();
		// Asks the current user item to refresh its friends; on failure only the progress bar is
		// hidden, and the cached list stays on screen.
		userItem.refreshFriends(this, true, false, new OnAzureCommonAPICompleteListener(this) {
			@Override
			public void onCompleted(BBAzureBaseWebAPI webapi) {
				mProgressBar.setVisibility(View.GONE);
				refreshUI();
			}

			@Override
			public void onFailed(BBAzureBaseWebAPI webapi) {
				super.onFailed(webapi);
				mProgressBar.setVisibility(View.GONE);
			}
		});
		
		refreshUI();
	}
	
	private void refreshUI() {
		BBUserItem userItem = BBUserItem.getCurrUserItem();
		mUserList = userItem.getFriends();
		
		// refreshUI also runs from onResume; this check skips list work while the adapter has not
		// been created yet.
		if (mFriendsAdapter != null) {
			// A non-empty search box is reapplied so that refreshed data stays filtered.
			if (mETSearch.getText().length() > 0) {
				searchFriends(mETSearch.getText().toString());
			} else {
				mFriendList.clear();
				mFriendList.addAll(BBUtils.getInstance(this).sortUserListWithSection(userItem.getFriends(), 1));
				mFriendsAdapter.notifyDataSetChanged();
			}
			mLVFriends.setFastScrollEnabled(true);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		refreshUI();	
	}
	
	private TextWatcher mETSearchTextChangedListener = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			searchFriends(s);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	private AdapterView.OnItemClickListener mLVFriendsItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions beyond the list are ignored, and only contact rows open a profile.
			if (mFriendList.size() > position) {
				if (BBChatContactCellItem.class.isInstance(mFriendList.get(position))) {
					BBChatContactCellItem item = (BBChatContactCellItem)mFriendList.get(position);
					BBUserItem friend = item.dataItem;
					Intent intent = new Intent(BBFriendsActivity.this, BBFriendProfileActivity.class);
					intent.putExtra(BBFriendProfileActivity.KEY_FRIEND, friend.userId);
					startActivity(intent);
				}
			}
		}
	};
	
	private void searchFriends(CharSequence searchText) {
		mFriendList.clear();
		
		// Clearing the box restores the full sectioned list, taken straight from the current
		// user's friends.
		if (searchText.length() == 0) {
			BBUserItem userItem = BBUserItem.getCurrUserItem();
			mFriendList.addAll(BBUtils.getInstance(this).sortUserListWithSection(userItem.getFriends(), 1));
		} else {
			ArrayList<BBUserItem> contactList = new ArrayList<BBUserItem>();
			BBUserItem user;
			// Linear scan that keeps each friend whose includeKeyword accepts the text. For
			// example, 5 friends with 2 matches give a list built from those 2, sectioned and
			// sorted the same way as the full list.
			for (int i = 0; i < mUserList.size(); i++ ) {
				user = mUserList.get(i);
				if (user.includeKeyword(searchText.toString())) {
					contactList.add(user);
				}
			}
			mFriendList.addAll(BBUtils.getInstance(this).sortUserListWithSection(contactList, 1));
		}
		mFriendsAdapter.notifyDataSetChanged();
		mLVFriends.setFastScrollEnabled(true);
	}
	
	private View.OnClickListener mBTBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
}
