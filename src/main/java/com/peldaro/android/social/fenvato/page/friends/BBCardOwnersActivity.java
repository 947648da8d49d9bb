/*
 * Lists the current user's friends who own at least one friend card, grouped into sections, with a
 * search box that narrows the list to owners of cards matching a keyword; tapping a friend opens a
 * screen with that friend's matching cards. The cached friends and cards on the current user item
 * are the source of data: refreshUI copies them in, and either rebuilds the full owner list or
 * hands off to searchCardInfo when search text is present. loadCardList chains three server
 * refreshes and calls refreshUI as they finish. The filtered owner list is shared with the adapter
 * and is only cleared and refilled, never reassigned, so notifyDataSetChanged shows the new
 * contents.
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
import android.widget.ListView;
import android.widget.ProgressBar;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBUtils;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.model.azure.BBCardItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.chat.BBChatContactCellItem;
import com.peldaro.android.social.fenvato.page.chat.BBContactsAdapter;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureCommonAPICompleteListener;

import java.util.ArrayList;

public class BBCardOwnersActivity extends BBCommonActivity {
	//data
	private ArrayList<Object>	 					mFilteredCardOwnerList		= new ArrayList<Object>();
	/**
	 * Takes the friends list reference from the current user on each refreshUI; searchCardInfo
	 * matches owners against it.
	 */
	private ArrayList<BBUserItem> 					mCardOwnerList				= new ArrayList<BBUserItem>();
	/**
	 * Copy of the current user's friend cards, refilled on every refreshUI.
	 */
	private ArrayList<BBCardItem>					mCardList					= new ArrayList<BBCardItem>();
	/**
	 * Cards matching the current search, or all cards when the search is empty; the click handler
	 * picks a friend's cards from this list.
	 */
	private ArrayList<BBCardItem>					mFilteredCardList			= new ArrayList<BBCardItem>();

	//view
	private ImageButton								mBTBack;
	private ProgressBar								mProgressBar;
	private ListView								mLVCardOwners;
	private EditText								mETSearch;

	private BBContactsAdapter						mCardOwnersAdapter;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cardowners);		
    }

    public boolean supportOffline() {
    	return true;
    }
        
	/**
	 * Views are looked up before loadCardList because it shows the progress bar. The adapter is
	 * created afterwards, so the refreshUI inside loadCardList only loads data and skips the list
	 * update.
	 */
	@Override
	protected void initUI() {
		//	get view objects
		mBTBack	= (ImageButton) findViewById(R.id.ibBack);
		mBTBack.setOnClickListener(mBTBackClickListener);
		
		mETSearch		= (EditText) findViewById(R.id.etSearch);
		mETSearch.addTextChangedListener(mETSearchTextChangedListener);
		
		mProgressBar	= (ProgressBar) findViewById(R.id.progress);
		mLVCardOwners	= (ListView) findViewById(R.id.lvCardOwners);
		mLVCardOwners.setOnItemClickListener(mLVCollectionsItemClickListener);

		//	load collection list
		loadCardList();

		//	init view properitces		
		mCardOwnersAdapter =  new BBContactsAdapter(BBCardOwnersActivity.this, 
													0,
													mFilteredCardOwnerList);
		mLVCardOwners.setAdapter(mCardOwnersAdapter);
	}	
	
    @Override
    public void onResume() {
    	super.onResume();

    	// Re-reads the cached data each time the screen returns, keeping any active search filter
    	// applied.
    	refreshUI();
    }

    /**
     * Chains friends, then friend cards, then friends again, each step starting only when the
     * previous one completes. The list refreshes after the first and last steps; a failure or
     * cancel at any step hides the progress bar.
     */
    private void loadCardList() {
  		// Shows whatever is already cached before the network calls start.
  		refreshUI();

  		mProgressBar.setVisibility(View.VISIBLE);
    	BBUserItem userItem = BBUserItem.getCurrUserItem();
    	userItem.refreshFriends(this, false, false, new OnAzureCommonAPICompleteListener(BBCardOwnersActivity.this) {				
				@Override
				public void onCompleted(BBAzureBaseWebAPI webapi) {
					// The rest of the chain is skipped when the activity is no longer alive.
					if(BBCardOwnersActivity.this.isAlive()){
						refreshUI();
						
						userItem.refreshFriendCards(BBCardOwnersActivity.this, true, false, new OnAzureCommonAPICompleteListener(BBCardOwnersActivity.this) {				
							@Override
							public void onCompleted(BBAzureBaseWebAPI webapi) {	
								userItem.refreshFriends(BBCardOwnersActivity.this, true, false, new OnAzureCommonAPICompleteListener(BBCardOwnersActivity.this) {				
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
    	BBUserItem userItem = BBUserItem.getCurrUserItem();
    	mCardOwnerList = userItem.getFriends();
    	mCardList.clear();
    	// ArrayList.clone makes a shallow copy, so clearing or adding to mCardList does not alter
    	// the user's cached card list.
    	mCardList.addAll((ArrayList<BBCardItem>) BBUserItem.getCurrUserItem().getFriendCards().clone());

        if(mCardOwnersAdapter != null) {
        	// Non-empty search text re-applies the filter; otherwise the full owner list is
        	// rebuilt below.
        	if (mETSearch.getText().length() > 0)
        		searchCardInfo(mETSearch.getText().toString());
        	else {
        		mFilteredCardOwnerList.clear();

        		ArrayList<BBUserItem> friendList = new ArrayList<BBUserItem>();
            	// Keeps each friend who owns at least one card. The break stops at the first
            	// match, and the contains check prevents duplicates. Example: friends A, B and C
            	// with cards owned by A, A and C give the list [A, C].
            	for(int i=0; i<userItem.getFriends().size(); i++) {
            		BBUserItem user = userItem.getFriends().get(i);
            		for (int r = 0; r < mCardList.size(); r++) {
            			BBCardItem card = mCardList.get(r);
            			if (user.userId.equals(card.ownerUserId) == true && friendList.contains(user) == false) {
            				friendList.add(user);
            				break;
            			}
            		}
            	}
            	
        		// The result interleaves section headers with user cells, and that mixed list is
        		// what the adapter displays.
        		mFilteredCardOwnerList.addAll(BBUtils.getInstance(this).sortUserListWithSection(friendList, 1));
    			
    			mFilteredCardList.clear();
        		mFilteredCardList.addAll(mCardList);
        		mCardOwnersAdapter.notifyDataSetChanged();
        	}        	

            //	turn on fast scrolling list view
            mLVCardOwners.setFastScrollEnabled(true);          
        }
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
			
			Class<BBChatContactCellItem> cellItemClass = BBChatContactCellItem.class;
			// Only contact cells respond to taps; taps on section headers are ignored.
			if(cellItemClass.isInstance(mFilteredCardOwnerList.get(position)) == true) {
				BBChatContactCellItem cellItem = (BBChatContactCellItem)(mFilteredCardOwnerList.get(position));
				
				BBUserItem sender = cellItem.dataItem;
				
				ArrayList<BBCardItem> senderCardList = new ArrayList<BBCardItem>();				
				// Cards are taken from the filtered list, so while a search is active only that
				// friend's matching cards are passed on.
				for(int i=0; i<mFilteredCardList.size(); i++) {
					BBCardItem cardItem = mFilteredCardList.get(i);
					if(sender.userId.equals(cardItem.ownerUserId) ==  true) {
						senderCardList.add(cardItem);
					}
				}
				
				Intent intent = new Intent(BBCardOwnersActivity.this, BBFriendCardsActivity.class);
				intent.putExtra(BBFriendCardsActivity.KEY_CARDLIST, senderCardList);
				startActivity(intent);				
			}
		}
	};
	
	private TextWatcher mETSearchTextChangedListener = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Filters on every keystroke, including deletions back to empty text, which restores
			// the full list.
			searchCardInfo(s);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {		
		};
	};		
	
	/**
	 * Rebuilds both filtered lists from scratch. Empty text gives the same full owner list as
	 * refreshUI. Other text keeps the cards whose includeKeyword matches, then the owners of those
	 * cards. Example: if only a card owned by B matches, the list shows B alone.
	 */
	private void searchCardInfo(CharSequence s) {
		mFilteredCardOwnerList.clear();
		mFilteredCardList.clear();

		if (s.length() == 0) {
			BBUserItem currentUserItem = BBUserItem.getCurrUserItem();
			ArrayList<BBUserItem> friendList = new ArrayList<BBUserItem>();

			for(int i=0; i<currentUserItem.getFriends().size(); i++) {
				BBUserItem user = currentUserItem.getFriends().get(i);
				for (int r = 0; r < mCardList.size(); r++) {
					BBCardItem card = mCardList.get(r);
					
					if (user.userId.equals(card.ownerUserId) == true && friendList.contains(user) == false) {
						friendList.add(user);
						break;
					}
				}
			}

			mFilteredCardOwnerList.addAll(BBUtils.getInstance(this).sortUserListWithSection(friendList, 1));
			mFilteredCardList.addAll(mCardList);
		}
		else {
			//	pick up collections by keyword
			for(int i=0; i<mCardList.size(); i++) {
				BBCardItem cardItem = mCardList.get(i);

				if(cardItem.includeKeyword(s.toString()) == true) {
					mFilteredCardList.add(cardItem);
				}
			}
			
			ArrayList<BBUserItem> filteredContactList = new ArrayList<BBUserItem>();
			for(int i=0; i<mCardOwnerList.size(); i++) {
				BBUserItem user = mCardOwnerList.get(i);				
				for(int r=0; r<mFilteredCardList.size(); r++) {
					BBCardItem card = mFilteredCardList.get(r);
					if(user.userId.equals(card.ownerUserId) == true && filteredContactList.contains(user) == false) {
						filteredContactList.add(user);
						break;
					}
				}
			}
			
			mFilteredCardOwnerList.addAll(BBUtils.getInstance(this).sortUserListWithSection(filteredContactList, 1));			
		}

		// The adapter must already exist here, which holds once initUI has finished.
		mCardOwnersAdapter.notifyDataSetChanged();

		//	turn on fast scrolling list view
        mLVCardOwners.setFastScrollEnabled(true);          		
	}
}
