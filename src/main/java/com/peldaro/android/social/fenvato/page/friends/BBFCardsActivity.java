/*
 * Deprecated screen that lists every card owned by the current user's friends, with a count label
 * above the list; tapping a card opens a detail screen for it. initUI wires the views, starts
 * loadCardList and then creates the adapter over mCollectionList. refreshUI refills
 * mCollectionList in place from the current user's cached friend cards and updates the count.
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
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureCommonAPICompleteListener;

import java.util.ArrayList;

@Deprecated
public class BBFCardsActivity extends BBCommonActivity {
	/**
	 * The same list instance is held by the adapter, so refreshUI clears and refills it rather
	 * than assigning a new list.
	 */
	private ArrayList<BBCardItem>		mCollectionList	= new ArrayList<BBCardItem>();
	
	//view
	private ImageButton					mBTBack;
	private ProgressBar					mProgressBar;
	private TextView					mTVCollectionCount;
	private ListView					mLVCollections;

	private BBFriendsCardAdapter		mFriendsCardAdapter;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friendcards);		
    }

    @Override
    public boolean supportOffline() {
    	return true;
    }
        
	/**
	 * Views are looked up before loadCardList because refreshUI writes the count label and
	 * loadCardList shows the progress bar.
	 */
	@Override
	protected void initUI() {
		//	get view objects
		mBTBack	= (ImageButton) findViewById(R.id.ibBack);
		mBTBack.setOnClickListener(mBTBackClickListener);
		
		mProgressBar	= (ProgressBar) findViewById(R.id.progress);
		mTVCollectionCount	= (TextView) findViewById(R.id.tvCardCount);
		mLVCollections	= (ListView) findViewById(R.id.lvCards);
		mLVCollections.setOnItemClickListener(mLVCollectionsItemClickListener);

		//	load collection list
		loadCardList();

		//	init view properitces		
		mFriendsCardAdapter =  new BBFriendsCardAdapter(BBFCardsActivity.this, 
														0,
														mCollectionList);
		mLVCollections.setAdapter(mFriendsCardAdapter);
	}	
	
    @Override
    public void onResume() {
    	super.onResume();

    	refreshUI();
    }

    /**
     * Runs friend cards, then friends, then friend cards again, each step starting when the
     * previous one completes. The list refreshes after the first and last step; failure or cancel
     * of any step hides the progress bar.
     */
    private void loadCardList() {
  		// Shows cached data right away; at this point the adapter is still null.
  		refreshUI();

  		mProgressBar.setVisibility(View.VISIBLE);
    	BBUserItem userItem = BBUserItem.getCurrUserItem();
		userItem.refreshFriendCards(BBFCardsActivity.this, 
									true,
									false,
									new OnAzureCommonAPICompleteListener(BBFCardsActivity.this) {				
										@Override
										public void onCompleted(BBAzureBaseWebAPI webapi) {
											// The remaining steps run only while the activity is
											// still alive.
											if(BBFCardsActivity.this.isAlive()){
												refreshUI();
												
												userItem.refreshFriends(BBFCardsActivity.this, true, false, new OnAzureCommonAPICompleteListener(BBFCardsActivity.this) {				
													@Override
													public void onCompleted(BBAzureBaseWebAPI webapi) {	
														userItem.refreshFriendCards(BBFCardsActivity.this, true, false, new OnAzureCommonAPICompleteListener(BBFCardsActivity.this) {				
															@Override
															public void onCompleted(BBAzureBaseWebAPI webapi) {
																mProgressBar.setVisibility(View.INVISIBLE);
																refreshUI();
															}
															
															@Override
															public void onFailed(BBAzureBaseWebAPI webapi) {
																super.onFailed(webapi);
																mProgressBar.setVisibility(View.INVISIBLE);
															}
															
															@Override
															public void onCanceled(BBAzureBaseWebAPI webapi) {
																super.onCanceled(webapi);
																mProgressBar.setVisibility(View.INVISIBLE);
															}
														});
													}
													
													@Override
													public void onFailed(BBAzureBaseWebAPI webapi) {
														super.onFailed(webapi);
														mProgressBar.setVisibility(View.INVISIBLE);
													}
													
													@Override
													public void onCanceled(BBAzureBaseWebAPI webapi) {
														super.onCanceled(webapi);
														mProgressBar.setVisibility(View.INVISIBLE);
													}
												});
											}
										}
										
										@Override
										public void onFailed(BBAzureBaseWebAPI webapi) {
											super.onFailed(webapi);
											mProgressBar.setVisibility(View.INVISIBLE);
										}
										
										@Override
										public void onCanceled(BBAzureBaseWebAPI webapi) {
											super.onCanceled(webapi);
											mProgressBar.setVisibility(View.INVISIBLE);
										}
									});
    }
    
    private void refreshUI() {
        // While the adapter is null the list is not refilled, so the first call from initUI shows
        // a count of 0 until a later refresh fills the list.
        if(mFriendsCardAdapter != null) {
        	mCollectionList.clear();
        	// ArrayList.clone makes a shallow copy, so the adapter's list is separate from the
        	// user's cached card list.
        	mCollectionList.addAll((ArrayList<BBCardItem>) BBUserItem.getCurrUserItem().getFriendCards().clone());
        	mFriendsCardAdapter.notifyDataSetChanged();
        }
        
        // The card count is the single format argument to the friends_you_have_collections string.
        mTVCollectionCount.setText(String.format(getResources().getString(R.string.friends_you_have_collections), mCollectionList.size()));        
    };

    //	Events
    private View.OnClickListener mBTBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
    
    private AdapterView.OnItemClickListener mLVCollectionsItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The list has no header rows, so the tapped position indexes mCollectionList
			// directly.
			BBCardItem cardItem = mCollectionList.get(position);

			Intent intent = new Intent(BBFCardsActivity.this, BBFriendCardActivity.class);
			// The tapped card is passed as an extra under the key "card".
			intent.putExtra("card", cardItem);
			startActivity(intent);
		}
	};
}
