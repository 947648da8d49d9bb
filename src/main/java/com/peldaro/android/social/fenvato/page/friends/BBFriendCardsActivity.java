/*
 * Lists the friend cards passed in the launching intent and opens the single-card screen for the
 * entry that is tapped. initUI wires the views, binds BBFriendsCardAdapter to mCollectionList,
 * then calls loadCardList. loadCardList fills that same list from the KEY_CARDLIST extra and
 * updates the count text. An item click looks up mCollectionList by position and hands the chosen
 * card to BBFriendCardActivity under its KEY_CARD key.
 */
package com.peldaro.android.social.fenvato.page.friends;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.model.azure.BBCardItem;

import java.util.ArrayList;

public class BBFriendCardsActivity extends BBCommonActivity {

    /**
     * Extra key whose value must be a Serializable ArrayList of BBCardItem; loadCardList reads it
     * from the launching intent.
     */
    public static String KEY_CARDLIST = "key_cardlist";
    private BBFriendsCardAdapter mFriendsCardAdapter;

    /**
     * Refilled in place rather than replaced, so the adapter built in initUI keeps working on this
     * same object.
     */
    private ArrayList<BBCardItem> mCollectionList = new ArrayList<BBCardItem>();

    private ImageButton mBTBack;
    private TextView mTVCollectionCount;
    private ListView mLVCollections;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friendcards);
    }

    @Override
    public boolean supportOffline(){return true;}

    @Override
    protected void initUI() {
        mProgressBar = (ProgressBar)findViewById(R.id.progress);
        mProgressBar.setVisibility(View.GONE);

        mBTBack = (ImageButton)findViewById(R.id.ibBack);
        mBTBack.setOnClickListener(mBTBackClickListener);

        mTVCollectionCount = (TextView)findViewById(R.id.tvCardCount);

        mLVCollections = (ListView)findViewById(R.id.lvCards);
        mLVCollections.setOnItemClickListener(mLVCollectionsItemClickListener);
        mFriendsCardAdapter = new BBFriendsCardAdapter(this, 0, mCollectionList);
        mLVCollections.setAdapter(mFriendsCardAdapter);

        loadCardList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void loadCardList() {
        Intent intent = getIntent();
        Bundle networkBundle = intent.getExtras();
        // Clearing before addAll keeps a repeated load from doubling the entries;
        // notifyDataSetChanged then makes the ListView redraw from the updated list.
        mCollectionList.clear();
        mCollectionList.addAll((ArrayList<BBCardItem>)networkBundle.getSerializable(KEY_CARDLIST));
        mFriendsCardAdapter.notifyDataSetChanged();

        // The string resource receives the list size as its format argument, so three cards pass
        // the value 3.
        mTVCollectionCount.setText(String.format(getResources().getString(R.string.friends_you_have_collections), mCollectionList.size()));
    }

    ///////////////////////////////
    ////////Button onClick////////
    /////////////////////////////
    private View.OnClickListener mBTBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private AdapterView.OnItemClickListener mLVCollectionsItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // position is used directly as an index into mCollectionList, the list the adapter was
            // built on.
            BBCardItem cardItem = mCollectionList.get(position);
            Intent intent = new Intent(BBFriendCardsActivity.this, BBFriendCardActivity.class);
            intent.putExtra(BBFriendCardActivity.KEY_CARD, cardItem);
            startActivity(intent);
        }
    };

}
