/*
 * Wraps card storage in the Azure mobile service tables: creating, reading, updating and
 * soft-deleting a user's own cards, and linking cards shared between users through user-card rows.
 * Each public method builds a BBAzureWebAPIHandler whose process() does the table and blob-storage
 * work, then hands it to call() together with the caller's listener. Results come back through the
 * shared fields resultCards and resultCardItem rather than as return values. Some methods call
 * others on the same instance from inside process(): addCard checks for duplicates with getCard,
 * getFriendCards uses getCard, and removeCard uses updateCard. Those nested calls overwrite the
 * same result fields.
 */
package com.peldaro.android.social.fenvato.webapi.azure;

import android.content.Context;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.azure.storage.BBAzureStorageManager;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBCardItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserCardItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.util.Utils;
import com.microsoft.windowsazure.mobileservices.MobileServiceList;
import com.microsoft.windowsazure.mobileservices.table.query.Query;
import com.microsoft.windowsazure.mobileservices.table.query.QueryOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BBAzureCardAPI extends BBAzureBaseWebAPI {

	private static final String TAG = "BBCardAPI";
	/**
	 * The same prefix is passed to uploadImage for both background and logo images.
	 */
	private static final String STORAGE_CARD_IMAGE_PREFIX = "card";
	/**
	 * Caps how many ids are OR-ed into one query in getCard. A list of 45 ids becomes three reads
	 * of 20, 20 and 5 ids.
	 */
	private static int MAX_QUERY_CARD_COUNT = 20;
	
	/**
	 * Output slot read by callers after a get completes: the first card after sorting in getCard,
	 * or the first match in getCardByMLMId.
	 */
	public BBCardItem resultCardItem;
	/**
	 * Output list shared by every method of this instance. getCard clears and refills it, and
	 * getCards replaces it with the list the server returns.
	 */
	public ArrayList<BBCardItem> resultCards = new ArrayList<BBCardItem>();
	
	public BBAzureCardAPI(Context context, boolean isOnline) {
		super(context, isOnline);		
	}

	public boolean addCard(final BBUserItem myProfile, final BBCardItem newCard, final boolean asDefaultCard, OnAzureAPICompleteListener listener) {
		// Set before call() so the owner id goes into the insert below.
		newCard.ownerUserId = myProfile.userId;
		
		return call(new BBAzureWebAPIHandler() {
			@Override
			public boolean process() {
				boolean success = false;
				
				try
				{
					// Checks if already exist same card with card-id
					if(getCard(newCard.id, null)) {
						errorMsg = mContext.getString(R.string.already_exist);
						return success;
					}
					
					// Uploads image to azure storage
					BBAzureStorageManager storageManager = BBAzureStorageManager.getInstance(mContext);
					
					if(newCard.backgroundImageBitmap != null) {					
						// The URL is stored on the card before its null check, so a failed upload
						// leaves backgroundImageUrl null on the caller's card.
						newCard.backgroundImageUrl = storageManager.uploadImage(newCard.backgroundImageBitmap, STORAGE_CARD_IMAGE_PREFIX);
						
						if(newCard.backgroundImageUrl == null) {
							errorMsg = mContext.getString(R.string.failed_to_upload_card_image);
							return success;
						}
					}					
					
					if (newCard.logoImageBitmap != null)
					{
						newCard.logoImageUrl = storageManager.uploadImage(newCard.logoImageBitmap, STORAGE_CARD_IMAGE_PREFIX);
						
						if(newCard.logoImageUrl == null) {
							errorMsg = mContext.getString(R.string.failed_to_upload_card_image);
							return success;
						}
					}
					
					// Inserts new card item to azure database					
					newCard.backupNoneAzureFields();
					BBCardItem cardEntity = mDatabase.cardTable.insert(newCard, mSync);
					// The id assigned by the server is copied back so the profile and the
					// default-card id below use the stored id.
					newCard.id = cardEntity.id;
					newCard.restoreNoneAzureFields();
					
					// Updates profile with new card item
					myProfile.addMyCard(BBCardItem.updateCardItem(newCard));
					
					// Modifies default bom-card if added new card is default bom-card
					if(asDefaultCard) {
						RemoteLogger.i(TAG, String.format("Default card id is changed with %s", newCard.id));
						
						myProfile.setDefaultCardId(newCard.id);
						
						BBAzureProfileAPI webAPI = new BBAzureProfileAPI(mContext, mSync);						
						// The profile is pushed with a null listener. This method's success does
						// not depend on that update's result.
						webAPI.updateProfile(myProfile, null);
					}
					
					success = true;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					errorMsg = e.getMessage();
				}
				
				return success;
			}
		}, listener);
	}
	
	public boolean getCard(String cardId, OnAzureAPICompleteListener listener) {
		ArrayList<String> cardIds = new ArrayList<String>();
		cardIds.add(cardId);
		
		return getCard(cardIds, true, listener);
	}
	
	public boolean getCard(final ArrayList<String> cardIds, final boolean input_orderByAsc, OnAzureAPICompleteListener listener) {
		
		// An empty or null id list fails at once: onFailed is fired directly and call() is never
		// reached.
		if(cardIds == null || cardIds.size() == 0) {
			if(listener != null) {
				listener.onFailed(this);				
			}
			return false;
		}

		return call(new BBAzureWebAPIHandler() {
			@Override
			public boolean process() {
				boolean success = false;
				
				try
				{
					resultCards.clear();
					
					// Queries cards in chunks of MAX_QUERY_CARD_COUNT ids
					for(int i = 0; i < cardIds.size(); i += MAX_QUERY_CARD_COUNT)
					{		
						Query query = null;
						// last is the exclusive end of this chunk, clamped to the list size so the
						// final chunk may be shorter.
						int last = Math.min(cardIds.size(), i + MAX_QUERY_CARD_COUNT);
						
						for(int j = i; j < last; j++) {
							String cardId = cardIds.get(j);
							
							if(query == null) {
								query = QueryOperations.field("id").eq(cardId);
							}
							else {
								// Each further id is OR-ed onto the first eq, so one read returns
								// every card whose id matches any id in the chunk.
								query.or().field("id").eq(cardId);
							}
						}

						MobileServiceList<BBCardItem> cards = mDatabase.cardTable.read(query, mSync);
						
						if(cards != null && cards.size() > 0) {
							// for debugging
							int querySize = last - i;
							if (querySize != cards.size()) {
								RemoteLogger.w(TAG, "mismatched cards: query count = " + querySize + ", pull count = " + cards.size());								
							}
							
							resultCards.addAll(cards);
							
							// Runs over every card collected so far, not only this chunk's
							// results.
							for(BBCardItem card : resultCards) {
								BBCardItem.updateCardItem(card);
							}						
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					errorMsg = e.getMessage();
				}

				// Success is decided only by whether any card was gathered. Cards read before an
				// exception in a later chunk still count.
				if(resultCards.size() > 0) {
					Collections.sort(resultCards, new CardComparator(input_orderByAsc));					
					// With ascending order this is the card with the smallest createdDate. With
					// descending order it is the largest.
					resultCardItem = resultCards.get(0);
					success = true;
				}
				
				return success;
			}
		}, listener);
	}
	
	public boolean getCardByMLMId(final String mlmCardId, OnAzureAPICompleteListener listener) {
		return call(new BBAzureWebAPIHandler() {
			@Override
			public boolean process() {
				boolean success = false;
				
				try
				{
					Query query = QueryOperations.field("mlm_card_id").eq(mlmCardId);
					MobileServiceList<BBCardItem> cards = mDatabase.cardTable.read(query, mSync);
					
					if(cards != null && cards.size() != 0) {
						if (cards.size() > 1) {
							// Duplicates are only logged; the first returned row becomes
							// resultCardItem.
							RemoteLogger.w(TAG, "duplicated cards: cards = " + cards);
						}
						
						resultCardItem = cards.get(0);
						
						for(BBCardItem card : cards) {
							BBCardItem.updateCardItem(card);
						}
						
						success = true; 
					}
					else {
						// A missing card is a failure with a "none exist" message, and resultCards
						// is emptied.
						errorMsg = mContext.getString(R.string.card_none_exist);
						resultCards.clear();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					errorMsg = e.getMessage();					
				}

				return success;
			}
		}, listener);
	}
	
	public boolean updateCard(final BBUserItem myProfile, final BBCardItem card, final boolean isDefaultCard, final boolean uploadBackgroundImage, final boolean uploadLogoImage, OnAzureAPICompleteListener listener) {
		return call(new BBAzureWebAPIHandler() {
			@Override
			public boolean process() {
				// Starts true, so only an upload failure or an exception makes the update fail.
				boolean success = true;
				
				try
				{
					// Uploads image to azure storage
					BBAzureStorageManager storageManager = BBAzureStorageManager.getInstance(mContext);
					
					// Upload happens only when the caller asks for it and a bitmap is present.
					// Otherwise the existing URL is kept as it is.
					if(uploadBackgroundImage && card.backgroundImageBitmap != null) {					
						String backgroundImageUrl = storageManager.uploadImage(card.backgroundImageBitmap, STORAGE_CARD_IMAGE_PREFIX);
						
						if(backgroundImageUrl == null) {
							errorMsg = mContext.getString(R.string.failed_to_upload_card_image);
							return false;
						}
						// Assigned only after a successful upload, so a failed upload leaves the
						// card's previous URL untouched.
						card.backgroundImageUrl = backgroundImageUrl;
					}					
					
					if (uploadLogoImage && card.logoImageBitmap != null)
					{
						String logoImageUrl = storageManager.uploadImage(card.logoImageBitmap, STORAGE_CARD_IMAGE_PREFIX);
						
						if(logoImageUrl == null) {
							errorMsg = mContext.getString(R.string.failed_to_upload_card_image);
							return false;
						}
						card.logoImageUrl = logoImageUrl;
					}
					
					// Updates card item in azure database
					boolean asDefaultCard = isDefaultCard;
					
					card.backupNoneAzureFields();
					// As in addCard, the update is bracketed by the backup and restore calls on
					// the card's non-table fields.
					mDatabase.cardTable.update(card, mSync);
					card.restoreNoneAzureFields();
					
					// Updates profile with the card item
					myProfile.updateMyCard(BBCardItem.updateCardItem(card));
					
					// Modifies default bom-card if the card is default bom-card
					boolean forceProfileUpdateAPI = false;
					
					if(asDefaultCard) {
						// removeCard sets deleted before calling here. That routes a deleted
						// default card to resetDefaultCardId instead of making it the default
						// again.
						if (card.deleted) {
							RemoteLogger.i("Default Card", String.format("User's default card id reseted with %s", card.id));
							myProfile.resetDefaultCardId(card.id);							
						}
						else{
							RemoteLogger.i("Default Card", "User's default card id changed with " + card.id);
							myProfile.setDefaultCardId(card.id);
						}
						
						forceProfileUpdateAPI = true;
					}
					
					if (forceProfileUpdateAPI)
					{
						BBAzureProfileAPI webAPI = new BBAzureProfileAPI(mContext, mSync);						
						// The profile is saved only when the default-card id was touched, and with
						// a null listener.
						webAPI.updateProfile(myProfile, null);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					errorMsg = e.getMessage();
					success = false;
				}
				
				return success;
			}
		}, listener);
	}
	
	public boolean removeCard(final BBUserItem myProfile, final BBCardItem card, OnAzureAPICompleteListener listener) {
		return call(new BBAzureWebAPIHandler() {
			@Override
			public boolean process() {
				boolean result = false;
				
				try
				{
					// Removes card item in user's card list
					Query query = QueryOperations.field("card_id").eq(card.id);
					MobileServiceList<BBUserCardItem> userCards = mDatabase.userCardTable.read(query, mSync);
					
					for(BBUserCardItem userCard : userCards) {
						userCard.deleted = true;
						mDatabase.userCardTable.update(userCard, mSync);
					}
					
					// Removes card item by setting deleted flag as true in database
					card.deleted = true;
					
					// The card counts as the default only when the profile's default id equals its
					// id. updateCard then takes its deleted branch and resets that default.
					boolean asDefaultCard = Utils.equalsStringExceptNull(myProfile.getDefaultCardId(false), card.id);
					// Runs updateCard inline with no image uploads. Its boolean result decides
					// whether the card is also dropped from the profile.
					result = updateCard(myProfile, card, asDefaultCard, false, false, null);
					
					if(result) {	
						// The final result becomes whatever myProfile.removeCard reports for the
						// id returned by BBCardItem.removeCardItem.
						result = myProfile.removeCard(BBCardItem.removeCardItem(card).id);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					errorMsg = e.getMessage();
					result = false;
				}
				
				return result;
			}
		}, listener);
	}
	
	public boolean getCards(final BBUserItem myProfile, OnAzureAPICompleteListener listener) {
		return call(new BBAzureWebAPIHandler() {
			@Override
			public boolean process() {
				boolean success = false;
				
				try
				{
					Query query = QueryOperations.field("owner_user_id").eq(myProfile.userId);
					// Replaces resultCards with the server list rather than clearing it.
					resultCards = mDatabase.cardTable.read(query, mSync);
					// Holding the lock on myProfile makes the clear and refill a single step for
					// any other code that also locks on this profile.
					synchronized (myProfile)
					{
						myProfile.clearMyCards();
						for (BBCardItem card : resultCards)
						{
							myProfile.addMyCard(BBCardItem.updateCardItem(card));
						}
					}
					success = true;
				}
				catch(Exception e)
				{
					e.printStackTrace();
					errorMsg = e.getMessage();
				}
				
				return success;
			}
		}, listener);
	}
	
	public boolean getFriendCards(final BBUserItem myProfile, OnAzureAPICompleteListener listener) {
		return call(new BBAzureWebAPIHandler() {
			@Override
			public boolean process() {
				// Stays true even when no shared cards are found. In that case getCard returns
				// false and the friend list is left as it was.
				boolean success = true;
				
				try
				{
					resultCards.clear();
					
					// Rows where this user is the receiver give the ids of cards others have
					// shared with them.
					Query query = QueryOperations.field("shared_user_id").eq(myProfile.userId);
					MobileServiceList<BBUserCardItem> userCards = mDatabase.userCardTable.read(query, mSync);
					
					ArrayList<String> cardIds = new ArrayList<String>();
					for (BBUserCardItem userCard : userCards)
					{
						cardIds.add(userCard.cardId);
					}
					
					// getCard clears and refills resultCards, which the loop below then reads.
					if (getCard(cardIds, true, null)) {
						synchronized (myProfile) {
							myProfile.clearFriendCards();
							
							for(BBCardItem card : resultCards) {
								myProfile.addFriendCard(BBCardItem.updateCardItem(card));
							}							
						}
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					errorMsg = e.getMessage();
					success = false;
				}
				
				return success;
			}
		}, listener);
	}
	
	public boolean addFriendCard(final String ownerUserId, final String sharedUserId, final String cardId, OnAzureAPICompleteListener listener) {
		return call(new BBAzureWebAPIHandler() {
			@Override
			public boolean process() {
				boolean success = true;
				
				try
				{
					// Checks to has already added
					Query query = QueryOperations.field("card_id").eq(cardId);
					// All three fields must match, so the same card shared by the same owner to
					// the same user is stored once.
					query.and().field("owner_user_id").eq(ownerUserId);
					query.and().field("shared_user_id").eq(sharedUserId);
					
					MobileServiceList<BBUserCardItem> userCards = mDatabase.userCardTable.read(query, mSync);
					// An existing link is treated as success with no insert. More than one match
					// is logged as an error, exactly one as info.
					if (userCards.size() > 0)
					{						
						if (userCards.size() > 1)
						{
							RemoteLogger.e("BBApp", "Duplicated user-card fields: card_id = " + cardId + ", owner_user_id = " + ownerUserId + ", shared_user_id = " + sharedUserId);							
						}
						else {
							RemoteLogger.i("BBApp", "Already exist friend card: card_id = " + cardId + ", owner_user_id = " + ownerUserId + ", shared_user_id = " + sharedUserId);							
						}
					}
					else {
						// Inserts new friend to azure database
						BBUserCardItem userCard = new BBUserCardItem();
						userCard.cardId = cardId;
						userCard.ownerUserId = ownerUserId;
						userCard.sharedUserId = sharedUserId;
						
						// A new link row gets only the three ids. The id is filled from the
						// inserted entity.
						BBUserCardItem userCardEntity = mDatabase.userCardTable.insert(userCard, mSync);
						userCard.id = userCardEntity.id;
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					errorMsg = e.getMessage();
					success = false;
				}
				
				return success;
			}
		}, listener);		
	}
	
	public boolean removeFriendCard(final BBUserItem myProfile, final BBCardItem card, OnAzureAPICompleteListener listener) {
		return call(new BBAzureWebAPIHandler() {
			@Override
			public boolean process() {
				boolean success = true;
				
				try
				{
					Query query = QueryOperations.field("card_id").eq(card.id);
					// Limits the match to links where this user is the receiver, so other users'
					// copies of the card are not touched.
					query.and().field("shared_user_id").eq(myProfile.userId);
					
					MobileServiceList<BBUserCardItem> userCards = mDatabase.userCardTable.read(query, mSync);
					if (userCards.size() > 1)
					{
						RemoteLogger.e("BBApp", "Duplicated user-card fields: card_id = " + card.id + ", shared_user_id = " + myProfile.userId);
					}
					
					// Each matching link is soft-deleted on the server and removed from the
					// profile. Duplicates are all removed, not just the first.
					for (BBUserCardItem userCard : userCards) {
						userCard.deleted = true;
						mDatabase.userCardTable.update(userCard, mSync);
						
						myProfile.removeFriendCard(userCard.cardId);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					errorMsg = e.getMessage();
					success = false;
				}
				
				return success;
			}
		}, listener);
	}
	
	public boolean removeFriendCard(final BBUserItem myProfile, final String ownerUserId, OnAzureAPICompleteListener listener) {
		return call(new BBAzureWebAPIHandler() {
			@Override
			public boolean process() {
				boolean success = true;
				
				try
				{
					// Matches every card this owner shared with the current user. This overload
					// drops all of that owner's cards from the friend list at once.
					Query query = QueryOperations.field("owner_user_id").eq(ownerUserId);
					query.and().field("shared_user_id").eq(myProfile.userId);
					
					MobileServiceList<BBUserCardItem> userCards = mDatabase.userCardTable.read(query, mSync);
					if (userCards.size() > 1) {
						RemoteLogger.e("BBApp", "Duplicated user-card fields: owner_user_id = " + ownerUserId + ", shared_user_id = " + myProfile.userId);
					}					
					
					for (BBUserCardItem userCard : userCards)
					{
						userCard.deleted = true;
						mDatabase.userCardTable.update(userCard, mSync);
						
						myProfile.removeFriendCard(userCard.cardId);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					errorMsg = e.getMessage();
					success = false;
				}
				
				return success;
			}
		}, listener);
	}
	
	/**
	 * Orders cards by createdDate, oldest first when orderByAsc is true and newest first
	 * otherwise. getCard uses it to pick resultCardItem.
	 */
	private class CardComparator implements Comparator<BBCardItem> {
		private boolean mOrderByAsc;
		
		public CardComparator(boolean orderByAsc) {
			mOrderByAsc = orderByAsc;
		}

		@Override
		public int compare(BBCardItem lhs, BBCardItem rhs) {
			// The descending case swaps the operands instead of negating the result.
			return mOrderByAsc ? Long.valueOf(lhs.createdDate).compareTo(rhs.createdDate) :
				Long.valueOf(rhs.createdDate).compareTo(lhs.createdDate);
		}		
	}

}
