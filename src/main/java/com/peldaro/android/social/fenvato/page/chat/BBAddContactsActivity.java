/*
 * Shows the current user's friends, minus those already in the chat room, as a sectioned and
 * searchable checklist, and returns the ids of the checked friends to the activity that started
 * it. The friend data flows from BBUserItem.getCurrUserItem() into mUserList, where members
 * already in the room are removed. It is then either filtered by the search text or shown in full,
 * sorted into section and cell items, and copied into mFriendList, the list the adapter also
 * holds. Every rebuild of mFriendList goes through updateFriendList, which copies check states
 * across by userId. loadFriendList first draws the cached friends and then redraws once the server
 * refresh completes.
 */
package com.peldaro.android.social.fenvato.page.chat;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBUtils;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.common.ui.BBPinnedIndexableListView;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.chat.BBChatContactCellItem;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureCommonAPICompleteListener;

import java.util.ArrayList;

import junit.framework.Assert;

/**********************************************************************************************
 * 채팅방에 유저를 추가하기 위한 화면
 **********************************************************************************************/

public class BBAddContactsActivity extends BBCommonActivity {
    /**
     * Intent extra key for an ArrayList of user ids already in the room; if the caller omits it,
     * the list is null and no user is excluded.
     */
    public static final String EXTRA_ALREADY_ADDED_USER_LIST = "extra_already_added_user_list";
    /**
     * Result extra key carrying the ArrayList of user ids the user checked.
     */
    public static final String EXTRA_ADDED_USER_LIST = "extra_added_user_list";

    private ProgressBar mProgressBar;
    private ImageButton mBTBack;
    private Button mBTAdd;
    private EditText mETSearch;
    private BBPinnedIndexableListView mLVFriends;
    private BBAddContactsAdapter mAddContactsAdapter;

    /**
     * The same list object is handed to the adapter in initUI, so it must only be changed in place
     * (clear/addAll); assigning a new list here would leave the adapter showing the old one.
     */
    private ArrayList<Object> mFriendList = new ArrayList<Object>();
    /**
     * Friends after exclusion of room members; searchFriends always filters from this list, never
     * from mFriendList.
     */
    private ArrayList<BBUserItem> mUserList = new ArrayList<BBUserItem>();
    private ArrayList<String> mAlreadyAddedUserList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAlreadyAddedUserList = getIntent().getStringArrayListExtra(EXTRA_ALREADY_ADDED_USER_LIST);
        setContentView(R.layout.activity_add_contacts);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds from the current user's friend data each time the screen returns to the
        // foreground.
        refreshUI();
    }

    @Override
    public boolean supportOffline() {
        return true;
    }

    @Override
    protected void initUI() {
        mBTBack = (ImageButton) findViewById(R.id.ibBack);
        mBTBack.setOnClickListener(mBTBackClickListener);

        mBTAdd = (Button) findViewById(R.id.btAdd);
        mBTAdd.setOnClickListener(mBTAddClickListener);

        mProgressBar = (ProgressBar) findViewById(R.id.progress);

        mETSearch = (EditText) findViewById(R.id.etSearch);
        mETSearch.addTextChangedListener(mETSearchTextChangedListener);

        mLVFriends = (BBPinnedIndexableListView) findViewById(R.id.lvFriends);
        mLVFriends.setFastScrollEnabled(true);
        mLVFriends.setFastScrollAlwaysVisible(true);
        mLVFriends.setOnItemClickListener(mLVFriendsItemClickListener);

        // Layout id 0 is passed because the adapter inflates its own row and header layouts in
        // getView.
        mAddContactsAdapter = new BBAddContactsAdapter(this, 0, mFriendList);
        mLVFriends.setAdapter(mAddContactsAdapter);

        loadFriendList();
    }

    //================================================================================
    // UI Refresh
    //================================================================================

    private void refreshUI() {
        BBUserItem currentUserItem = BBUserItem.getCurrUserItem();

        /**
         * 현재 사용자의 친구 리스트를 불러옴.
         */
        mUserList = currentUserItem.getFriends();
        /**
         * 멤버 리스트에서 이미 채팅방에 참여하고 있는 멤버들 제외
         */
        excludeAlreadyAddedUsers();

        /**
         * listview adapter로 자료 갱신 소스
         */
        if (mAddContactsAdapter != null) {
            // With search text present, the search is rerun so the refreshed data stays filtered;
            // searchFriends calls notifyDataSetChanged itself.
            if (mETSearch.getText().length() > 0) {
                searchFriends(mETSearch.getText().toString());
            }
            else {
                // The sorted result mixes section headers and contact cells, which is the shape
                // the adapter's view types and section index expect.
                updateFriendList(BBUtils.getInstance(this).sortUserListWithSection(mUserList, 1));
                mAddContactsAdapter.notifyDataSetChanged();
            }

            /**
             * 단추식 스크롤바를 켠다.
             */
            mLVFriends.setFastScrollEnabled(true);
        }
    }

    //================================================================================
    // Data Process
    //================================================================================

    /**
     * 현재 자료로 화면을 먼저 보여준 뒤 친구 리스트를 갱신하고, 갱신이 끝나면 화면을 다시 그린다.
     */
    private void loadFriendList() {
        // Cached friends are drawn first, so the list is usable while the network request runs.
        refreshUI();
        mProgressBar.setVisibility(View.VISIBLE);
        BBUserItem userItem = BBUserItem.getCurrUserItem();
        Assert.assertTrue(userItem != null);
        // On failure only the progress bar is hidden, after the listener's default failure
        // handling, so the cached list stays on screen.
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
    }

    /**
     * Replaces the shown items with itemList while keeping the checked state of users present in
     * both the old and the new list.
     */
    private void updateFriendList(ArrayList<Object> itemList) {
        /**
         * 자료 clear 전에 이전 리스트를 복사해 두어 선택 상태를 옮길 수 있게 한다.
         */
        ArrayList<Object> previousFriendList = (ArrayList<Object>)mFriendList.clone();

        // The earlier clone matters because this clear empties the only list that held the
        // previous items.
        mFriendList.clear();
        mFriendList.addAll(itemList);

        /**
         * 검색결과에서 선택되여있던 친구들을 전체보기에서도 그대로 유지하기 위한 처리
         */
        keepCheckStates(previousFriendList);
    }

    /**
     * An empty query restores the full sorted list. Otherwise each user in mUserList is kept when
     * includeKeyword matches, and the matches are sorted into sections. For example, deleting the
     * last character of the query takes the first branch and shows every friend again.
     */
    private void searchFriends(CharSequence search) {
        if (search.length() == 0) {
            updateFriendList(BBUtils.getInstance(this).sortUserListWithSection(mUserList, 1));

        }
        else {
            ArrayList<BBUserItem> resultList = new ArrayList<BBUserItem>();

            for (int i = 0; i < mUserList.size(); i++) {
                BBUserItem userItem = mUserList.get(i);
                if (userItem.includeKeyword(search.toString()) == true) {
                    resultList.add(userItem);
                }
            }

            updateFriendList(BBUtils.getInstance(this).sortUserListWithSection(resultList, 1));
        }

        /**
         * 변경된 자료를 listview에 반영
         */
        mAddContactsAdapter.notifyDataSetChanged();

        /**
         * 검색 결과에 따라 달라진 리스트에 맞게 빠른 스크롤을 다시 켠다.
         */
        mLVFriends.setFastScrollEnabled(true);
    }

    /**
     * Removes, in place, every user in mUserList whose userId is in mAlreadyAddedUserList; nothing
     * happens for a null or empty list.
     */
    private void excludeAlreadyAddedUsers() {
        /**
         * 멤버 리스트에서 이미 채팅방에 참여하고 있는 멤버들 제외
         */
        if (mAlreadyAddedUserList != null && mAlreadyAddedUserList.size() > 0) {
            // The loop walks backwards so remove(i) only shifts entries already visited. Example:
            // [u1,u2,u3] with u2 already added gives i=2 kept, i=1 removed, i=0 kept, leaving
            // [u1,u3].
            for (int i=mUserList.size()-1;i>=0;i--){
                BBUserItem userItem = mUserList.get(i);
                for (int j = 0;j< mAlreadyAddedUserList.size();j++) {
                    if (userItem.userId.equals(mAlreadyAddedUserList.get(j)) == true) {
                        mUserList.remove(i);
                        // One match is enough to remove the user, and continuing would compare
                        // against an entry that has just been removed.
                        break;
                    }
                }
            }
        }
    }

    /**
     * For each contact cell in the new mFriendList, the first cell in the previous list with the
     * same userId gives its isChecked value; section items are skipped on both sides. Only states
     * present in the immediately previous list are carried over, and a new cell without a match
     * keeps the isChecked value it was built with. The cost is the product of the two list sizes.
     */
    private void keepCheckStates(ArrayList<Object> previousFriendList) {
        if (previousFriendList != null && previousFriendList.size() != 0) {
            for (int i = 0; i < mFriendList.size(); i++) {
                if (BBChatContactCellItem.class.isInstance(mFriendList.get(i))) {
                    for (int j = 0; j < previousFriendList.size(); j++) {
                        if (BBChatContactCellItem.class.isInstance(previousFriendList.get(j))) {
                            BBChatContactCellItem friendPrevious = (BBChatContactCellItem) previousFriendList.get(j);
                            BBChatContactCellItem friendNew = (BBChatContactCellItem) mFriendList.get(i);

                            if (friendNew.dataItem.userId.equals(friendPrevious.dataItem.userId) == true) {
                                friendNew.isChecked = friendPrevious.isChecked;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    //================================================================================
    // View Events
    //================================================================================

    private View.OnClickListener mBTBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Only the cells currently in mFriendList are read, so the result reflects what the list holds
     * now, for example the search results while a query is typed.
     */
    private View.OnClickListener mBTAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArrayList<String> addedUserIdList = new ArrayList<String>();

            for (int i = 0; i < mFriendList.size(); i++) {
                if (BBChatContactCellItem.class.isInstance(mFriendList.get(i))) {
                    BBChatContactCellItem cellItem = (BBChatContactCellItem)mFriendList.get(i);
                    if (cellItem.isChecked == true) {
                        addedUserIdList.add(cellItem.dataItem.userId);
                    }
                }
            }

            // The screen stays open if nothing is checked, or if it was not started for a result,
            // because getCallingActivity() is then null.
            if (addedUserIdList.size() != 0 && getCallingActivity() != null) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_ADDED_USER_LIST, addedUserIdList);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    private AdapterView.OnItemClickListener mLVFriendsItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions past the data and section header rows are ignored; tapping a contact flips
            // its check and redraws.
            if (position < mFriendList.size() && BBChatContactCellItem.class.isInstance(mFriendList.get(position))) {
                BBChatContactCellItem item = (BBChatContactCellItem)mFriendList.get(position);
                item.isChecked = !item.isChecked;
                mAddContactsAdapter.notifyDataSetChanged();
            }
        }
    };

    private TextWatcher mETSearchTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each text change reruns the full filter and sort, and then restores check states
            // through updateFriendList.
            searchFriends(s);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
