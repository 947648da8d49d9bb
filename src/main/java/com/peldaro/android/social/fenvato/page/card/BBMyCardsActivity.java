/*
 * Shows the current user's business cards in a list, with the default card first and a count line
 * above it. The list is a copy of the user's cards: refreshUI rebuilds it in place from
 * BBUserItem, first from what the user already holds and again after the remote refresh in
 * loadCardList succeeds. The create and edit actions open BBEditCardActivity for a result, and a
 * RESULT_OK return rebuilds the list from the user's cards without another remote refresh. The
 * bump action opens BBAddFriendsActivity for the chosen card.
 */
package com.peldaro.android.social.fenvato.page.card;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBCardItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.page.friends.BBAddFriendsActivity;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureCommonAPICompleteListener;

import java.util.ArrayList;

import junit.framework.Assert;

public class BBMyCardsActivity extends BBCommonActivity
{
	private static final String TAG_MYCARDS = "MyCards";
	/**
	 * Shared by the create and edit launches, so one check in onActivityResult covers both.
	 */
	private static final int REQUEST_CODE = 100;
	
	private ImageButton mBTBack;
	private TextView mTVCardCount;
	private Button mBTCreateNewCard;
	private ListView mLVCards;
	private ProgressBar mProgressBar;
	
	private BBMyCardsAdapter mCardsAdapter;
	
	/**
	 * The same list instance is given to the adapter, so it is only ever cleared and refilled,
	 * never replaced.
	 */
	private ArrayList<BBCardItem> mCardList = new ArrayList<BBCardItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycards);
	}
	
	@Override
	public boolean supportOffline() {
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE)
		{
			if (resultCode == RESULT_OK)
				refreshUI();
		}

	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void initUI()
	{
		mBTBack = (ImageButton) findViewById(R.id.ibBack);
		mBTBack.setOnClickListener(mBTBackClickListener);
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		mTVCardCount = (TextView) findViewById(R.id.tvCardCount);		
		mBTCreateNewCard = (Button) findViewById(R.id.btCreateNewCard);
		mBTCreateNewCard.setOnClickListener(mBTCreateNewCardClickListener);
		
		mLVCards = (ListView) findViewById(R.id.lvCards);		
		mCardsAdapter = new BBMyCardsAdapter(this, 0, mCardList);
		mCardsAdapter.setBBMyCardsAdapterListener(mLVCardsAdapterListener);
		mLVCards.setAdapter(mCardsAdapter);
		
		loadCardList();
	}

	private void loadCardList()
	{	
		RemoteLogger.d(TAG_MYCARDS, "Refresh MyCards Started");
		// Shows the cards the user already holds while the remote refresh runs.
		refreshUI();
		mProgressBar.setVisibility(ProgressBar.VISIBLE);
		BBUserItem userItem = BBUserItem.getCurrUserItem();			
		userItem.refreshMyCards(this, true, false, new OnAzureCommonAPICompleteListener(this) {
			@Override
			public void onCompleted(BBAzureBaseWebAPI webapi) {
				mProgressBar.setVisibility(ProgressBar.INVISIBLE);				
				RemoteLogger.d(TAG_MYCARDS, "Refresh MyCards Success");
				refreshUI();
			}
			
			@Override
			public void onFailed(BBAzureBaseWebAPI webapi) {
				// On failure the list keeps what the first refreshUI showed; only the error
				// message is logged.
				mProgressBar.setVisibility(ProgressBar.INVISIBLE);
				RemoteLogger.e(TAG_MYCARDS, String.format("Refresh MyCards Failed : %s", webapi.errorMsg));
			}			
		});
	}
	
	private void refreshUI()
	{
		// The adapter is created in initUI; before that only the count text is updated.
		if (mCardsAdapter != null)
		{
			mCardList.clear();
			BBUserItem currentUser = BBUserItem.getCurrUserItem();
			Assert.assertTrue(currentUser != null);
			// ArrayList.clone is a shallow copy, so reordering here leaves the user's own list
			// order untouched while the card objects themselves stay shared.
			mCardList.addAll((ArrayList<BBCardItem>) currentUser.getMyCards().clone());
			moveDefaultCardToFirst();
			mCardsAdapter.notifyDataSetChanged();
		}
		mTVCardCount.setText(String.format(getResources().getString(R.string.mycards_you_have_business_cards), mCardList.size()));
	}
	
	private View.OnClickListener mBTCreateNewCardClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showCreateNewCardView();
		}
	};
	
	private View.OnClickListener mBTBackClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			finish();
		}
	};
	
	private BBMyCardsAdapter.BBMyCardsAdapterListener mLVCardsAdapterListener = new BBMyCardsAdapter.BBMyCardsAdapterListener()
	{
		public void onBumpClicked(int position)
		{
			// Positions come from the adapter over this same list, so they index the reordered
			// list with the default card at 0.
			BBCardItem card = mCardList.get(position);
			Intent intent = new Intent(BBMyCardsActivity.this, BBAddFriendsActivity.class);
			intent.putExtra("card_id", card.id);
			intent.putExtra("type", 2);
			startActivity(intent);
		}
		
		public void onEditClicked(int position)
		{	
			BBCardItem card = mCardList.get(position);
	    	showEditCardView(card);
		}
	};
	
	private void showCreateNewCardView()
	{
		Intent intent = new Intent(this, BBEditCardActivity.class);
        intent.putExtra("create", true);
		startActivityForResult(intent, REQUEST_CODE);
	}
	
	private void showEditCardView(BBCardItem card)
	{
		Intent intent = new Intent(this, BBEditCardActivity.class);
        intent.putExtra("create", false);
        intent.putExtra("card", card);
		startActivityForResult(intent, REQUEST_CODE);
	}
	
	/**
	 * Moves the first card whose id equals the default card id to index 0 and keeps the others in
	 * order; for [A, B, C] with B as default, B is removed from index 1, leaving [A, C], then
	 * inserted to give [B, A, C]. With no match the list is unchanged.
	 */
	private void moveDefaultCardToFirst() {
		
		String defaultCardId = BBUserItem.getCurrUserItem().getDefaultCardId(true);
		
		BBCardItem defaultCard = null;
		
		for (int i = 0; i < mCardList.size(); i++) {
			BBCardItem cardItem = mCardList.get(i);
			if (cardItem.id.equals(defaultCardId))	{
				defaultCard = cardItem;
				mCardList.remove(i);		
				break;
			}
		}
		
		if (defaultCard != null)	{
			mCardList.add(0, defaultCard);
		}
		
	}
}
