/*
 * Shows the current user's friends in a sectioned, fast-scrolling list that can be filtered by
 * search text, and opens a chat for a tapped friend. initUI wires the views and adapter and starts
 * loadFriendList. That method shows the cached friends at once, then refreshes them from the
 * server and redraws when the call completes. refreshUI and searchFriends both rebuild the shared
 * mFriendList that backs the adapter, applying the search text whenever it is non-empty. onResume
 * and each text change rebuild the list again.
 */
package com.peldaro.android.social.fenvato.page.chat;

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
import com.peldaro.android.social.fenvato.signal.BBSignalMessageHandler;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureCommonAPICompleteListener;

import java.util.ArrayList;

public class BBContactsActivity extends BBCommonActivity {
    private ImageButton mBTBack;

    private BBPinnedIndexableListView mLVFriends;
    /**
     * Backing list of the adapter. It holds the section-sorted output, which can mix section
     * entries with BBChatContactCellItem rows, so it is typed Object.
     */
    private ArrayList<Object> mFriendList = new ArrayList<>();
    private ProgressBar mProgressBar;
    private BBContactsAdapter mFriendsAdapter;
    /**
     * Latest friends of the current user, and the source that searchFriends filters.
     */
    private ArrayList<BBUserItem> mUserList = new ArrayList<>();
    private EditText mETSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_contacts);
    }

    @Override
    public boolean supportOffline() {
        return true;
    }

    @Override
    protected void initUI() {
        mBTBack = (ImageButton) findViewById(R.id.ibBack);
        mBTBack.setOnClickListener(mBTBackClickListener);

        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        mETSearch = (EditText) findViewById(R.id.etSearch);
        mETSearch.addTextChangedListener(mETSearchTextChangedListener);
        mLVFriends = (BBPinnedIndexableListView) findViewById(R.id.lvFriends);
        mLVFriends.setFastScrollEnabled(true);
        mLVFriends.setFastScrollAlwaysVisible(true);
        mLVFriends.setOnItemClickListener(mLVFriendsItemClickListener);
        // The adapter shares mFriendList, so every change to it must be followed by
        // notifyDataSetChanged.
        mFriendsAdapter = new BBContactsAdapter(this,
                0,
                mFriendList);
        mLVFriends.setAdapter(mFriendsAdapter);

        loadFriendList();
    }

    private void loadFriendList() {
        // Shows already-cached friends before the network refresh starts.
        refreshUI();
        mProgressBar.setVisibility(View.VISIBLE);
        BBUserItem userItem = BBUserItem.getCurrUserItem();
        userItem.refreshFriends(this, true, false, new OnAzureCommonAPICompleteListener(this) {
            @Override
            public void onCompleted(BBAzureBaseWebAPI webapi) {
                mProgressBar.setVisibility(View.GONE);
                refreshUI();
            }

            @Override
            public void onFailed(BBAzureBaseWebAPI webapi) {
                // On failure the list keeps whatever was shown before, and only the spinner is
                // hidden.
                super.onFailed(webapi);
                mProgressBar.setVisibility(View.GONE);
            }
        });
        // Runs immediately after the refresh is requested, not after it finishes. The list is
        // redrawn again in onCompleted.
        refreshUI();
    }

    private void refreshUI() {
        BBUserItem userItem = BBUserItem.getCurrUserItem();
        // Updated before any filtering so that searchFriends works on the latest friend list.
        mUserList = userItem.getFriends();
        // Skips the rebuild until initUI has created the adapter.
        if (mFriendsAdapter != null) {
            // A non-empty search box keeps its filter applied when the data is refreshed.
            if (mETSearch.getText().length() > 0) {
                searchFriends(mETSearch.getText().toString());
            } else {
                mFriendList.clear();
                mFriendList.addAll(BBUtils.getInstance(this).
                        sortUserListWithSection(userItem.getFriends(), 1));
                mFriendsAdapter.notifyDataSetChanged();
            }
            mLVFriends.setFastScrollEnabled(true);
        }

    }

    private void searchFriends(CharSequence search) {
        mFriendList.clear();
        // Empty search text restores the full sorted friend list.
        if (search.length() == 0) {
            BBUserItem currentUserItem = BBUserItem.getCurrUserItem();
            mFriendList.addAll(BBUtils.getInstance(this).
                    sortUserListWithSection(currentUserItem.getFriends(), 1));
        } else {
            ArrayList<BBUserItem> filteredContactList = new ArrayList<>();

            for (int i = 0; i < mUserList.size(); i++) {
                BBUserItem user = mUserList.get(i);
                // Each friend is kept when includeKeyword matches the search text, and the matches
                // are then section-sorted like the full list.
                if (user.includeKeyword(search.toString())) {
                    filteredContactList.add(user);
                }
            }
            mFriendList.addAll(BBUtils.getInstance(this).
                    sortUserListWithSection(filteredContactList, 1));
        }
        mFriendsAdapter.notifyDataSetChanged();
        mLVFriends.setFastScrollEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUI();
    }

    private View.OnClickListener mBTBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BBContactsActivity.this.finish();
        }
    };

    private AdapterView.OnItemClickListener mLVFriendsItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only contact cell rows open a chat. Other entries and out-of-range positions are
            // ignored.
            if (mFriendList.size() > position && BBChatContactCellItem.class.isInstance(
                    mFriendList.get(position))) {
                BBChatContactCellItem cellItem = (BBChatContactCellItem) mFriendList.get(position);
                BBUserItem sender = cellItem.dataItem;
                if (sender != null) {
                    Intent intent = new Intent(BBContactsActivity.this, BBChatActivity.class);
                    // The conversation id is derived from the tapped friend's userId through
                    // BBSignalMessageHandler.getChannelName.
                    intent.putExtra("conversationId", BBSignalMessageHandler.getChannelName(BBContactsActivity.this, sender.userId));
                    startActivity(intent);
                }
            }
        }
    };

    private TextWatcher mETSearchTextChangedListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filters again on every edit, so the list follows each keystroke.
            searchFriends(s);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
