/*
 * Holds one user's profile as mapped to Azure JSON fields, together with that user's cards,
 * friends, call numbers and chat groups, and keeps a process-wide cache of user items keyed by
 * user id and by MLM member code. updateUserItem is the entry point: a user not yet cached is
 * stored as given and registered for database sync, while a known user has the new data copied
 * into the cached instance, so references held elsewhere stay current. Marking a user as current
 * also writes its id and password to shared preferences. Each refresh wraps a remote API call in a
 * handler run by call, which runs it inline without a listener or on a new thread with one. Every
 * handler locks this item while it reads or replaces the lists that the synchronized accessors
 * also guard, and after each database sync onSynced reloads the profile.
 */
package com.peldaro.android.social.fenvato.model.azure;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.peldaro.android.social.fenvato.BBApp;
import com.peldaro.android.social.fenvato.BBAppSetting;
import com.peldaro.android.social.fenvato.azure.database.BBAzureDatabase;
import com.peldaro.android.social.fenvato.azure.database.OnDatabaseSyncListener;
import com.peldaro.android.social.fenvato.database.BBDatabase;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.call.BBProfileCallInfo;
import com.peldaro.android.social.fenvato.model.chat.BBChatGroup;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMAccount;
import com.peldaro.android.social.fenvato.signal.BBSignalMessageHandler;
import com.peldaro.android.social.fenvato.webapi.azure.BBAsycHandler;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureCallAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureCardAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureChatAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureFriendAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureProfileAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureAPICompleteListener;
import com.peldaro.android.util.Utils;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the sync listener so a cached instance can reload its profile, but it only receives
 * callbacks once enableSync has registered it.
 */
public class BBUserItem extends BBBaseAzureItem implements OnDatabaseSyncListener {
    protected static final String TAG = BBUserItem.class.getSimpleName();

    /**
     * Shared-preference keys written by updateUserItem for the current user and read back by
     * getCurrentUserName and getCurrentUserPassword.
     */
    public static final String PREFS_KEY_CURRENT_USER_ID = "current_user_id";
    public static final String PREFS_KEY_CURRENT_USER_PASSWORD = "current_user_password";

    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("user_id")
    public String userId;

    /**
     * Maps the JSON key password; the separate password field further down is not annotated and is
     * only copied between local items.
     */
    @Expose
    @SerializedName("password")
    public String md5Password;

    @Expose
    @SerializedName("first_name")
    public String firstName;

    @Expose
    @SerializedName("last_name")
    public String lastName;

    @Expose
    @SerializedName("gender")
    public boolean gender;

    @Expose
    @SerializedName("email")
    public String email;

    @Expose
    @SerializedName("country_iso_code")
    public String countryIsoCode;

    @Expose
    @SerializedName("mobile_number_country_code")
    public String mobileNumberCountryCode;

    @Expose
    @SerializedName("mobile_number")
    public String mobileNumber;

    @Expose
    @SerializedName("home_number_country_code")
    public String homeNumberCountryCode;

    @Expose
    @SerializedName("home_number")
    public String homeNumber;

    @Expose
    @SerializedName("office_number_country_code")
    public String officeNumberCountryCode;

    @Expose
    @SerializedName("office_number")
    public String officeNumber;

    @Expose
    @SerializedName("fax_number_country_code")
    public String faxNumberCountryCode;

    @Expose
    @SerializedName("fax_number")
    public String faxNumber;

    @Expose
    @SerializedName("image_url")
    public String imageUrl;

    @Expose
    @SerializedName("status")
    public String status;

    /**
     * Private so reads go through the synchronized getDefaultCardId, which can report no default
     * when the card list is empty.
     */
    @Expose
    @SerializedName("default_card_id")
    private String defaultCardId;

    @Expose
    @SerializedName("qrcode_url")
    public String qrcodeUrl;

    @Expose
    @SerializedName("gps_latitude")
    public double latitude;

    @Expose
    @SerializedName("gps_longitude")
    public double longitude;

    @Expose
    @SerializedName("mlm_member_code")
    public String mlmMemberCode;

    /**
     * Raw JSON array text of sub-accounts; setMLMJsonAccounts parses it into mlmAccounts, and
     * getMLMMainAccount parses it again on every call.
     */
    @Expose
    @SerializedName("mlm_sub_accounts")
    private String mlmJsonAccounts;

    /**
     * Parsed form of mlmJsonAccounts; not annotated, so it changes only through parsing or when
     * copied from another item.
     */
    public ArrayList<BBMLMAccount> mlmAccounts = new ArrayList<BBMLMAccount>();

    @Expose
    @SerializedName("created_date")
    public long createdDate;

    @Expose
    @SerializedName("updated_date")
    public long updatedDate;

    @Expose
    @SerializedName("deleted")
    public boolean deleted;

    public String password;

    /**
     * Process-wide caches in which both maps point at the same instance for a user; updateUserItem
     * keeps that first instance and updates it in place.
     */
    private static HashMap<String, BBUserItem> mUserIdMap = new HashMap<String, BBUserItem>();
    private static HashMap<String, BBUserItem> mMembCodeMap = new HashMap<String, BBUserItem>();
    /**
     * Set only by updateUserItem when isCurrentUser is true; it stays null until then and neither
     * clearAllUsers nor clearCredential resets it.
     */
    private static BBUserItem mCurrentUserItem;

    /**
     * Per-user collections filled by the refresh APIs and guarded by this item's monitor; the
     * getters hand out these live lists, so changes made through them affect this item.
     */
    private ArrayList<BBCardItem> mMyCards = new ArrayList<BBCardItem>();
    private ArrayList<BBCardItem> mFriendCards = new ArrayList<BBCardItem>();
    private ArrayList<BBUserItem> mFriendUsers = new ArrayList<BBUserItem>();
    private BBProfileCallInfo mCallInfo = new BBProfileCallInfo();
    private ArrayList<BBChatGroup> mChatGroups = new ArrayList<BBChatGroup>();

    // Cache Data
    public transient Bitmap imageBitmap;
    /**
     * Both bitmaps are transient, so serialization skips them; setNoneAzureFields and setProfile
     * carry them from one item to another.
     */
    public transient Bitmap qrcodeBitmap;

    /**
     * One optional callback per item, replaced by each setOnProfileUpdateListener call and told
     * only when refreshFriends succeeds.
     */
    private OnProfileUpdatedListener mProfileUpdatedListener;

    private static final long serialVersionUID = 8188149773341478795L;

    //>> Static APIs
    public static BBUserItem getUserItemByUserId(String userId) {
        // Returns null for a user id that has not been cached.
        BBUserItem userItem = mUserIdMap.get(userId);
        return userItem;
    }

    public static BBUserItem getUserItemFromMembCode(String membCode) {
        // Returns null for an unknown code; because the map's put replaces, two users sharing a
        // member code leave only the one cached later here.
        BBUserItem userItem = mMembCodeMap.get(membCode);
        return userItem;
    }

    public static void updateUserItem(Context context, BBUserItem newUserItem, boolean isCurrentUser) {
        // Profile-only update: an already cached item keeps its cards, friends and chat groups.
        BBUserItem.updateUserItem(context, newUserItem, true, isCurrentUser);
    }

    /**
     * Example: the first call for user u1 caches the passed object itself; a second call with a
     * fresh object for u1 copies its fields into the first object, so callers still holding it see
     * the new values. With justProfile false, the base class's set is used instead of setProfile.
     */
    public static void updateUserItem(Context context, BBUserItem newUserItem, boolean justProfile, boolean isCurrentUser) {
        BBUserItem userItem;
        if (getUserItemByUserId(newUserItem.userId) == null) {
            userItem = newUserItem;
            mUserIdMap.put(newUserItem.userId, newUserItem);
            mMembCodeMap.put(newUserItem.mlmMemberCode, newUserItem);
            // Only a newly cached object registers for sync, so each user is registered once and
            // later objects for the same user never are.
            userItem.enableSync();
        } else {
            userItem = getUserItemByUserId(newUserItem.userId);
            if(justProfile) {
                userItem.setProfile(newUserItem);
            } else {
                // Update All values
                userItem.set(newUserItem);
            }
        }

        //Current user is A special user account
        if(isCurrentUser) {
            // Points at the cached instance, which may differ from the object passed in.
            mCurrentUserItem = userItem;

            setCurrentUserName(context, mCurrentUserItem.userId);
            // Stores the local password field, not md5Password.
            setCurrentUserPassword(context, mCurrentUserItem.password);
        }
    }

    public static void removeUserItem(BBUserItem userItem) {
        // Removes the item under its current user id and member code; the object itself, and any
        // current-user reference to it, stays usable.
        mUserIdMap.remove(userItem.userId);
        mMembCodeMap.remove(userItem.mlmMemberCode);
    }

    public static void clearAllUsers() {
        mUserIdMap.clear();
        mMembCodeMap.clear();
    }

    public static BBUserItem getCurrUserItem() { return mCurrentUserItem; }
    public static String getCurrentUserName(Context context) {
        String userName = "";

        SharedPreferences prefs = BBAppSetting.getInstance(context).getPreferences();
        // Returns the empty string when nothing was stored or after clearCredential.
        userName = prefs.getString(PREFS_KEY_CURRENT_USER_ID, "");

        return userName;
    }

    public static String getCurrentUserPassword(Context context) {
        String password = "";

        SharedPreferences prefs = BBAppSetting.getInstance(context).getPreferences();
        password = prefs.getString(PREFS_KEY_CURRENT_USER_PASSWORD, "");

        return password;
    }

    public static void setCurrentUserName(Context context, String userName) {
        // Puts the value and then commits, so getCurrentUserName sees it afterwards.
        BBAppSetting.getInstance(context).getPreferencesEditor().putString(PREFS_KEY_CURRENT_USER_ID, userName);
        BBAppSetting.getInstance(context).getPreferencesEditor().commit();
    }

    public static void setCurrentUserPassword(Context context, String password) {
        BBAppSetting.getInstance(context).getPreferencesEditor().putString(PREFS_KEY_CURRENT_USER_PASSWORD, password);
        BBAppSetting.getInstance(context).getPreferencesEditor().commit();
    }

    public static void clearCredential(Context context) {
        // Blanks both stored values before notifying the app of the logout; cached users and the
        // current-user reference are left as they are.
        setCurrentUserName(context, "");
        setCurrentUserPassword(context, "");

        BBApp.getInstance().onLoggedOutAccount();
    }

    /**> Static API */
    public static String getFullName(String firstName, String lastName) {
        // Examples: ("Ann", "Lee") gives "Ann Lee", ("Ann", null) gives "Ann", (null, "Lee") gives
        // "Lee", and two missing parts give the empty string, so a lone part never carries a stray
        // space.
        String fullName = "";

        if(Utils.isNullOrEmpty(firstName) && Utils.isNullOrEmpty(lastName)) {
            return fullName;
        }
        if(Utils.isNullOrEmpty(firstName)) {
            fullName = lastName;
        } else if(Utils.isNullOrEmpty(lastName)) {
            fullName = firstName;
        } else {
            fullName = String.format("%s %s", firstName, lastName);
        }

        return fullName;
    }

    public boolean isValid() {
        // A user id is the only requirement checked; the refresh methods that call this return
        // false at once when it is missing.
        return !Utils.isNullOrEmpty(userId);
    }

    public void setOnProfileUpdateListener(OnProfileUpdatedListener listener) {
        mProfileUpdatedListener = listener;
    }

    public void enableSync() {
        //Enable Database Sync
        BBAzureDatabase.getInstance(BBApp.getInstance().getApplicationContext()).registerOnDatabaseSyncListener(this);
    }

    // Refresh Descendants
    public boolean refresh(final Context context, boolean sync, boolean showProgress, final OnAzureAPICompleteListener listener) {
        // Runs five steps in order and stops at the first false. Without a listener each step
        // finishes before the next starts, so false names the step that failed. With a listener
        // each step only starts a thread and returns true, so all five start; their threads take
        // turns on this item's lock in whatever order they obtain it, and each is handed the same
        // listener. Chat groups are not part of this chain.
        boolean success = true;

        if(!isValid()) return false;

        // Timestamps around each step go to the remote log; with a listener they measure thread
        // start-up rather than the remote calls.
        RemoteLogger.d("Start refresh", Utils.getDateString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));

        //Refresh Profile
        success = refreshProfile(context, sync, showProgress, listener);
        RemoteLogger.d("refreshProfile", Utils.getDateString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));

        // refresh My Cards
        if(success) {
            success = refreshMyCards(context, sync, showProgress, listener);
            RemoteLogger.d("refreshMyCards", Utils.getDateString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        }

        // Refresh Friend Cards
        if (success) {
            success = refreshFriendCards(context, sync, showProgress, listener);
            RemoteLogger.d("refreshFriendCards", Utils.getDateString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        }

        // Refresh Friends
        if(success) {
            success = refreshFriends(context, sync, showProgress, listener);
            RemoteLogger.d("refreshFriends", Utils.getDateString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        }

        // Refresh Call Info
        if(success) {
            success = refreshCallInfo(context, sync, showProgress, listener);
            RemoteLogger.d("refreshCallInfo", Utils.getDateString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        }

        RemoteLogger.d("End refresh", Utils.getDateString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));

        return success;
    }

    // With a listener the handler runs on a new thread and true is returned once it has started
    boolean call(final BBAsycHandler handler, final Context context, final boolean sync, final boolean showProgress, final OnAzureAPICompleteListener listener) {
        // Without a listener the handler runs on the calling thread and its own result is
        // returned, so the caller blocks for the remote call; with one, the thread is not joined
        // and results reach the caller only through the listener.
        boolean success = false;
        if(listener != null) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    handler.process(context, sync, showProgress, listener);
                }
            });
            thread.start();
            success = true;
        } else {
            success = handler.process(context, sync, showProgress, listener);
        }

        return success;
    }

    /**
     * Fetches this user's profile by user id through the profile API, which receives the caller's
     * listener.
     */
    public boolean refreshProfile(final Context context, final boolean sync, final boolean showProgress, final OnAzureAPICompleteListener listener) {
        // Check valid
        if(!isValid()) return false;

        return call(new BBAsycHandler(){
            public boolean process(Context context, boolean sync, boolean showProgress, OnAzureAPICompleteListener listener) {
                // Locking on this item means a threaded fetch waits until any synchronized method
                // holding this item, such as refreshFriends, has returned.
                synchronized (BBUserItem.this) {
                    BBAzureProfileAPI api = new BBAzureProfileAPI(context, sync);
                    api.showProgress(showProgress);
                    return api.getProfile(userId, listener);
                }
            }
        }, context, sync, showProgress, listener);
    }

    public synchronized ArrayList<BBCardItem> getMyCards() {
        return mMyCards;
    }

    /**
     * Linear search by card id that returns the card already in the list, not the argument.
     */
    private synchronized BBCardItem existCard(ArrayList<BBCardItem> cards, BBCardItem card) {
        for(BBCardItem one : cards) {
            if(one.id.equals(card.id)) return one;
        }

        return null;
    }
    /**
     * Example: with defaultCardId c1 and no cards loaded, verifying against the list gives false,
     * while not verifying gives true; an empty or missing id gives false either way.
     */
    public synchronized boolean hasDefaultCard(boolean isVerifyInCardList) {
        boolean isExist = true;

        if(isVerifyInCardList) {
            if(Utils.isNullOrEmpty(defaultCardId) || (mMyCards.size() == 0)){
                isExist = false;
            }
        } else {
            if(Utils.isNullOrEmpty(defaultCardId)) {
                isExist = false;
            }
        }

        return isExist;
    }

    /**
     * Returns null whenever hasDefaultCard is false for the same flag, so c1 with an empty card
     * list gives null when verifying and c1 when not.
     */
    public synchronized String getDefaultCardId(boolean isVerifyInCardList) {
        String defaultId = null;

        if (hasDefaultCard(isVerifyInCardList)) {
            defaultId = this.defaultCardId;
        }

        return defaultId;
    }

    public synchronized void setDefaultCardId(String defaultCardId) {
        this.defaultCardId = defaultCardId;
    }

    /**
     * Picks the first own card whose id differs from exceptCardId. Example: cards [A, B] with
     * except A give B, while cards [A] with except A, or no cards at all, give null.
     */
    public synchronized void resetDefaultCardId(String exceptCardId) {
        ArrayList<BBCardItem> cards = getMyCards();
        if(cards.size() > 0) {
            for(BBCardItem one : cards) {
                if(!Utils.equalsStringExceptNull(one.id, exceptCardId)) {
                    defaultCardId = one.id;
                    return;
                }
            }
        }
        defaultCardId = null;
    }

    public synchronized void addMyCard(BBCardItem card) {
        // A card whose id is already present is dropped, so the first one seen is kept.
        BBCardItem existingCard = existCard(mMyCards, card);
        if (existingCard == null) mMyCards.add(card);
    }

    public synchronized void updateMyCard(BBCardItem thatCard) {
        // Copies the new values into the card already held with that id, so existing references to
        // it see them.
        BBCardItem thisCard = existCard(mMyCards, thatCard);
        thisCard.set(thatCard);
    }

    public synchronized void clearMyCards() {
        mMyCards.clear();
    }

    public synchronized void addFriendCard(BBCardItem card) {
        // Same rule as addMyCard: the first friend card with a given id wins.
        if (existCard(mFriendCards, card) == null) mFriendCards.add(card);
    }

    public synchronized void clearFriendCards() {
        mFriendCards.clear();
    }

    public synchronized ArrayList<BBCardItem> getFriendCards() {
        return mFriendCards;
    }

    public void setDefaultCard(BBCardItem card) {
        this.defaultCardId = card.id;
    }

    /**
     * Removes the first card with a matching id and reports whether one was found; when the
     * removed card was the default, another own card becomes the default.
     */
    private synchronized boolean removeCardFromList(ArrayList<BBCardItem> arrayList, String aCardId) {
        boolean success = false;

        if(defaultCardId == null) {
            // Only logged; the removal still goes ahead.
            RemoteLogger.w(TAG, "Nothing default card even user is going to delete the card: " + aCardId);
        }

        for(int i = 0; i < arrayList.size(); ++i) {
            BBCardItem oneCard = arrayList.get(i);
            if (Utils.equalsStringExceptNull(oneCard.id, aCardId)) {
                arrayList.remove(i);
                success = true;
                // junit's Assert throws at runtime when the id is null, whether or not JVM
                // assertions are enabled.
                Assert.assertTrue(aCardId != null);
                if(Utils.equalsStringExceptNull(aCardId, defaultCardId)) { //if deleted card had default
                    // Runs after the removal, so the deleted card is no longer in the list and the
                    // except id also keeps it from being chosen.
                    resetDefaultCardId(aCardId); //default reset
                }
                break;
            }
        }

        return success;
    }

    public synchronized boolean removeCard(String aCardId) {
        return removeCardFromList(mMyCards, aCardId);
    }

    public synchronized boolean removeFriendCard(String aCardId) {
        return removeCardFromList(mFriendCards, aCardId);
    }

    public boolean refreshMyCards(Context context, boolean sync, boolean showProgress, final OnAzureAPICompleteListener listener) {
        // Passes this item itself to the card API rather than just the user id.
        return call(new BBAsycHandler() {
            @Override
            public boolean process(Context context, boolean sync, boolean showProgress, OnAzureAPICompleteListener listener) {
                synchronized (BBUserItem.this) {
                    BBAzureCardAPI api = new BBAzureCardAPI(context, sync);
                    api.showProgress(showProgress);
                    return api.getCards(BBUserItem.this, listener);
                }
            }
        }, context, sync, showProgress, listener);
    }

    public boolean refreshFriendCards(final Context context, final boolean sync, final boolean showProgress, final OnAzureAPICompleteListener listener) {
        // Check valid
        if(!isValid()) return false;

        return call(new BBAsycHandler() {
            @Override
            public boolean process(Context context, boolean sync, boolean showProgress, OnAzureAPICompleteListener listener) {
                synchronized (BBUserItem.this) {
                    BBAzureCardAPI api = new BBAzureCardAPI(context, sync);
                    api.showProgress(showProgress);
                    return api.getFriendCards(BBUserItem.this, listener);
                }
            }
        }, context, sync, showProgress, listener);
    }

    /**
     * Returns null when the id is not among the loaded friends; the first match wins.
     */
    public synchronized BBUserItem getFriendItem(String userId) {
        BBUserItem friendItem = null;

        for(int i = 0; i < mFriendUsers.size(); ++i) {
            BBUserItem one = mFriendUsers.get(i);
            if(one.userId.equals(userId)) {
                friendItem = one;
                break;
            }
        }
        return friendItem;
    }
    
    public synchronized ArrayList<BBUserItem> getFriends() {
        return mFriendUsers;
    }

    public synchronized void clearFriends() {
        mFriendUsers.clear();
    }

    /**
     * Returns the friend object already in the list; a null id fails the assert before any search.
     */
    public synchronized BBUserItem existFriend(String friendId) {
        Assert.assertTrue(friendId != null);
        for(BBUserItem one : mFriendUsers) {
            if(one.userId.equals(friendId)) return one;
        }

        return null;
    }

    /**
     * Merges by user id: a friend already present gets the new values copied in, so the list never
     * holds two entries for one id.
     */
    public synchronized void addFriend(BBUserItem friendUser) {
        Assert.assertTrue(friendUser != null);

        BBUserItem pExistingUser = existFriend(friendUser.userId);

        if (pExistingUser != null) {
            pExistingUser.set(friendUser);
        } else {
            mFriendUsers.add(friendUser);
        }
    }

    /**
     * Removes the first entry with this id, then deletes the stored messages of that friend's
     * channel; the deletion runs even when the id was not in the list.
     */
    public synchronized void removeFriend(String friendUserID) {
        Assert.assertTrue(friendUserID != null);

        for(int i = 0; i < mFriendUsers.size(); ++i) {
            BBUserItem one = mFriendUsers.get(i);
            if(one.userId.equals(friendUserID)) {
                mFriendUsers.remove(i);
                break;
            }
        }

        //delete messages of the conversation with this friend
        BBDatabase.getInstance(BBApp.getInstance()).deleteUserMessages(BBSignalMessageHandler.getChannelName(BBApp.getInstance(), friendUserID));
    }


    /**
     * Synchronized itself, so a threaded handler blocks on this lock until this method returns.
     * The profile listener is told only on success, from whichever thread ran getFriends.
     */
    public synchronized boolean refreshFriends(final Context context, final boolean sync, final boolean showProgress, final OnAzureAPICompleteListener listener) {
        // Check valid
        if(!isValid()) return false;

        return call(new BBAsycHandler() {
            @Override
            public boolean process(Context context, boolean sync, boolean showProgress, OnAzureAPICompleteListener listener) {
                synchronized (BBUserItem.this) {
                    BBAzureFriendAPI api = new BBAzureFriendAPI(context, sync);
                    api.showProgress(showProgress);
                    boolean success = api.getFriends(BBUserItem.this, listener);

                    if (success && mProfileUpdatedListener != null) {
                        mProfileUpdatedListener.onFriendsLoadedListener(BBUserItem.this);
                    }

                    return success;
                }
            }
        }, context, sync, showProgress, listener);
    }

    // Call Info(MyNumes & FavoritePhones)
    public BBProfileCallInfo getCallInfo() { return mCallInfo; }

    /**
     * Fetches callback numbers first, then favourites, giving the API a null listener so this
     * handler reports itself: onFailed at the first failing call, onCompleted once after both
     * succeed.
     */
    public boolean refreshCallInfo(final Context context, final boolean sync, final boolean showProgress, final OnAzureAPICompleteListener listener) {
        // Check valid
        if(!isValid()) return false;

        return call(new BBAsycHandler() {
            @Override
            public boolean process(Context context, boolean sync, boolean showProgress, OnAzureAPICompleteListener listener) {
                synchronized (BBUserItem.this) {
                    BBAzureCallAPI api = new BBAzureCallAPI(context, true);
                    api.showProgress(showProgress);
                    final boolean success = api.getCallbackNumbers(userId, null);

                    if(!success) {
                        if(listener != null) {
                            listener.onFailed(api);
                        }

                        return false;
                    }
                    // Stored before favourites are fetched, so a favourites failure leaves new
                    // callback numbers next to the old favourites.
                    mCallInfo.setCallbackNumbers(api.resultCallbackNumberItems);

                    final boolean success2 = api.getFavoritePhoneNumbers(userId, null);

                    if(!success2) {
                        if(listener != null) {
                            listener.onFailed(api);
                        }

                        return false;
                    }
                    mCallInfo.setFavoriteNumbers(api.resultFavoriteItems);

                    if(listener != null) {
                        listener.onCompleted(api);
                    }

                    return true;
                }
            }
        }, context, sync, showProgress, listener);
    }

    // Chat Groups
    public synchronized ArrayList<BBChatGroup> getChatGroups() {
        return mChatGroups;
    }

    /**
     * Replaces the group list, then loads the profiles of all members in one request; the caller's
     * listener is not passed to either API call.
     */
    public synchronized boolean refreshChatGroups(final Context context, final boolean sync, final boolean showProgress, final OnAzureAPICompleteListener listener) {
        // Check valid
        if(!isValid()) return false;

        return call(new BBAsycHandler() {
            @Override
            public boolean process(Context context, boolean sync, boolean showProgress, OnAzureAPICompleteListener listener) {
                synchronized (BBUserItem.this) {
                    BBAzureChatAPI api = new BBAzureChatAPI(context, sync);
                    api.showProgress(showProgress);
                    boolean success = api.getGroups(BBUserItem.this.userId, null);
                    if(success) {
                        // Clear
                        mChatGroups.clear();
                        // Add all
                        mChatGroups.addAll(api.resultGroups);
                        // Need to check members profile (userId only)
                        // to render them (name & others)
                        BBAzureProfileAPI profileAPI = new BBAzureProfileAPI(context, sync);
                        profileAPI.showProgress(showProgress);
                        // Collect all userIds, then call APIs once
                        ArrayList<String> userIds = new ArrayList<String>();
                        // A member of several groups is added once per group, so the id list may
                        // repeat.
                        for(BBChatGroup oneGroup : BBUserItem.this.mChatGroups) {
                            for(BBChatGroupMember oneMember : oneGroup.members) {
                                userIds.add(oneMember.userId);
                            }
                        }
                        // The group list has already been replaced by now, so a false here still
                        // leaves the new groups in place.
                        success = profileAPI.getProfileByUserIds(userIds, true, null);
                        return success;
                    } else return false;
                 }
            }
        }, context, sync, showProgress, listener);
    }

    public synchronized boolean createGroup(final String groupName, final Context context, final boolean sync, final boolean showProgress, final OnAzureAPICompleteListener listener) {
        // Appends the created group only on success; its name is the only input sent.
        return call(new BBAsycHandler() {
            @Override
            public boolean process(Context context, boolean sync, boolean showProgress, OnAzureAPICompleteListener listener) {
                synchronized (BBUserItem.this) {
                    BBAzureChatAPI api = new BBAzureChatAPI(context, sync);
                    api.showProgress(showProgress);
                    boolean success = api.createGroup(groupName, null);
                    if(success) {
                        mChatGroups.add(api.resultGroup);
                        return true;
                    } else return false;
                }
            }
        }, context, sync, showProgress, listener);
    }

    /**
     * @deprecated use leftGroup() instead
     * */
    @Deprecated
    public synchronized boolean removeGroup(BBChatGroup aGroup, final Context context, final boolean sync, final boolean showProgress, final OnAzureAPICompleteListener listener) {
        return false;
    }

    /**
     * Leaves the group by its shared id, then drops it from the list with List.remove, which
     * matches by equals; true is still returned when no equal group is in the list.
     */
    public synchronized boolean leftGroup(final BBChatGroup group, final Context context, final boolean sync, final boolean showProgress, final OnAzureAPICompleteListener listener) {
        return call(new BBAsycHandler() {
            @Override
            public boolean process(Context context, boolean sync, boolean showProgress, OnAzureAPICompleteListener listener) {
                synchronized (BBUserItem.this) {
                    BBAzureChatAPI api = new BBAzureChatAPI(context, sync);
                    api.showProgress(showProgress);

                    boolean success = api.leftGroup(group.sharedGroupInfo.id, null);


                    if(success) mChatGroups.remove(group);
                    return success;
                }
            }
        }, context, sync, showProgress, listener);
    }

    /**
     * Updates the first group whose shared info has this id; a group not already in the list is
     * not added, unlike getPersonalizedGroupInfo.
     */
    public synchronized boolean getSharedGroupInfo(final String groupId, final Context context, final boolean sync, final boolean showProgress, final OnAzureAPICompleteListener listener) {
        return call(new BBAsycHandler() {
            @Override
            public boolean process(Context context, boolean sync, boolean showProgress, OnAzureAPICompleteListener listener) {
                synchronized (BBUserItem.this) {
                    BBAzureChatAPI api = new BBAzureChatAPI(context, sync);
                    api.showProgress(showProgress);
                    boolean success = api.getSharedGroupInfo(groupId, null);

                    // Look up Group
                    if (success) {
                        for (BBChatGroup one : mChatGroups) {
                            // The null check skips groups that have no shared info instead of
                            // failing on them.
                            if (one.sharedGroupInfo != null && one.sharedGroupInfo.id.equals(groupId)) {
                                one.sharedGroupInfo.set(api.resultSharedGroupInfo);
                                break;
                            }
                        }
                    }
                    return success;
                }
            }
        }, context, sync, showProgress, listener);
    }

    /**
     * Updates every group whose personalized info carries this id; when none does, the group
     * returned by the call is added with the fetched info attached.
     */
    public synchronized boolean getPersonalizedGroupInfo(final String groupId, final String userId, final Context context, final boolean sync, final boolean showProgress, final OnAzureAPICompleteListener listener) {
        return call(new BBAsycHandler() {
            @Override
            public boolean process(Context context, boolean sync, boolean showProgress, OnAzureAPICompleteListener listener) {
                synchronized (BBUserItem.this) {
                    BBAzureChatAPI api = new BBAzureChatAPI(context, sync);
                    api.showProgress(showProgress);
                    boolean success = api.getPersonalizedGroupInfo(groupId, userId, null);
                    if (success) {
                        // Look up Group
                        boolean found = false;
                        for (BBChatGroup one : mChatGroups) {
                            if (one.personalizedGroupInfo != null && groupId.equals(one.personalizedGroupInfo.groupId)) {
                                one.personalizedGroupInfo.set(api.resultPersonalizedGroupInfo);
                                found = true;
                            }
                        }
                        if (!found) {
                            api.resultGroup.personalizedGroupInfo = api.resultPersonalizedGroupInfo;
                            mChatGroups.add(api.resultGroup);
                        }
                        return true;
                    } else return false;
                }
            }
        }, context, sync, showProgress, listener);
    }

    // < Chat Groups

    // OnDatabaseSyncListener /////////////////////////////////////////////////////////////
    @Override
    public void onSynced() {
        // Refresh the profile silently after a database sync
        refreshProfile(BBApp.getInstance().getApplicationContext(),
                true, false, null);
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////

    public synchronized void setMLMJsonAccounts(String subAccounts) {
        // Clears the list only after the text parses as an array, so text that is not an array
        // leaves the old accounts. A failure on a later element leaves a partial list and keeps
        // the old mlmJsonAccounts. Example: [{"acc_code":"A1","acc_id":"7"}] yields one account
        // with code A1 and id 7.
        try {
            JSONArray jSubAccountArray = new JSONArray(subAccounts);
            mlmAccounts.clear();

            for(int i = 0; i < jSubAccountArray.length(); ++i) {
                JSONObject jSubAccount = jSubAccountArray.getJSONObject(i);

                BBMLMAccount mlmAccount = new BBMLMAccount();
                mlmAccount.accCode = jSubAccount.getString("acc_code");
                mlmAccount.accId = jSubAccount.getString("acc_id");

                mlmAccounts.add(mlmAccount);
            }

            mlmJsonAccounts = subAccounts;

        } catch (Exception e) {
            e.printStackTrace();

            //Report to Splunk Mint
            if(subAccounts == null) {
                // A null input is reported under a readable placeholder instead of a null message.
                subAccounts = "Null Value";
            }
            Mint.logExceptionMessage("subAccounts", subAccounts, e);
        }
    }

    public String getMLMJsonAccounts() {
        return mlmJsonAccounts;
    }

    /**
     * Assigns references rather than copying, so afterwards this item and the given one share the
     * same card, friend, account and group lists and call info, and a change through either shows
     * in both.
     */
    @Override
    public synchronized void setNoneAzureFields(BBBaseAzureItem item) {
        // The cast throws ClassCastException when given another BBBaseAzureItem subtype.
        BBUserItem newUser = (BBUserItem) item;

        this.imageBitmap = newUser.imageBitmap;
        this.password = newUser.password;
        this.qrcodeBitmap = newUser.qrcodeBitmap;

        this.mMyCards = newUser.mMyCards;
        this.mFriendCards = newUser.mFriendCards;
        this.mFriendUsers = newUser.mFriendUsers;
        this.mlmAccounts = newUser.mlmAccounts;
        this.mCallInfo = newUser.getCallInfo();
        this.mChatGroups = newUser.mChatGroups;
    }

    /**
     * Copies every annotated field, including defaultCardId and the raw sub-account JSON, but not
     * the parsed mlmAccounts, which keep their old contents until setMLMJsonAccounts or
     * getMLMMainAccount runs.
     */
    @Override
    public synchronized void setAzureFields(BBBaseAzureItem item) {
        BBUserItem newUser = (BBUserItem) item;

        this.id = newUser.id;
        this.userId = newUser.userId;
        this.md5Password = newUser.md5Password;
        this.firstName = newUser.firstName;
        this.lastName = newUser.lastName;
        this.gender = newUser.gender;
        this.email = newUser.email;
        this.countryIsoCode = newUser.countryIsoCode;
        this.mobileNumberCountryCode = newUser.mobileNumberCountryCode;
        this.mobileNumber = newUser.mobileNumber;
        this.homeNumberCountryCode = newUser.homeNumberCountryCode;
        this.homeNumber = newUser.homeNumber;
        this.officeNumberCountryCode = newUser.officeNumberCountryCode;
        this.officeNumber = newUser.officeNumber;
        this.faxNumberCountryCode = newUser.faxNumberCountryCode;
        this.faxNumber = newUser.faxNumber;
        this.imageUrl = newUser.imageUrl;
        this.status = newUser.status;
        this.defaultCardId = newUser.defaultCardId;
        this.qrcodeUrl = newUser.qrcodeUrl;
        this.latitude = newUser.latitude;
        this.longitude = newUser.longitude;
        this.mlmMemberCode = newUser.mlmMemberCode;
        this.mlmJsonAccounts = newUser.mlmJsonAccounts;

        this.createdDate = newUser.createdDate;
        this.updatedDate = newUser.updatedDate;
        this.deleted = newUser.deleted;
    }

    /**
     * Used by updateUserItem for profile-only updates; the parsed accounts and call info are
     * shared with the given item, not copied.
     */
    public synchronized void setProfile(BBBaseAzureItem item) {
        // Copy Azure Fields Data
        setAzureFields(item);

        // Cards, friends and chat groups are kept as they are
        BBUserItem newUser = (BBUserItem) item;
        this.imageBitmap = newUser.imageBitmap;
        this.password = newUser.password;
        this.qrcodeBitmap = newUser.qrcodeBitmap;

        this.mlmAccounts = newUser.mlmAccounts;
        this.mCallInfo = newUser.getCallInfo();
    }

    public synchronized String getFullName() { return getFullName(this.firstName, this.lastName); }
    /**
     * Parses the stored JSON again on every call and treats the first sub-account as the main one;
     * an empty array gives null, while a parse failure falls back to the list parsed earlier.
     */
    public BBMLMAccount getMLMMainAccount() {
        BBMLMAccount mainAccount = null;
        setMLMJsonAccounts(getMLMJsonAccounts());

        if(mlmAccounts.size() > 0) mainAccount = mlmAccounts.get(0);
        return mainAccount;
    }

    /**
     * Null when there is no main account.
     */
    public String getAccCode() {
        String accCode = null;

        BBMLMAccount mainAccount = getMLMMainAccount();
        if(mainAccount != null) {
            accCode = mainAccount.accCode;
        }

        return accCode;
    }

    /**
     * Checks user id, first name, last name and then the joined full name, returning at the first
     * hit. The last check catches keywords that span the space, e.g. "n L" in "Ann Lee", which
     * neither name contains alone.
     */
    public boolean includeKeyword(String keyword) {
        boolean success = false;

        if(Utils.containInSensitiveString(userId, keyword)) {
            success = true;
            return success;
        }

        if(Utils.containInSensitiveString(firstName, keyword)) {
            success = true;
            return success;
        }

        if(Utils.containInSensitiveString(lastName, keyword)) {
            success = true;
            return success;
        }

        //> Full Name
        String fullName = getFullName(firstName, lastName);
        if(Utils.containInSensitiveString(fullName, keyword)) {
            success = true;
            return success;
        }

        return success;
    }

    // Chat Groups
    public synchronized boolean refreshGroups(final Context context, final boolean sync, final boolean showProgress, final OnAzureAPICompleteListener listener) {
        // Check valid
        if(!isValid()) return false;

        // Same group fetch as refreshChatGroups but without the member profile lookup, and this
        // version reports to the listener itself: onCompleted after replacing the list, onFailed
        // with the list unchanged.
        return call(new BBAsycHandler() {
            @Override
            public boolean process(Context context, boolean sync, boolean showProgress, OnAzureAPICompleteListener listener) {
                synchronized (BBUserItem.this) {
                    BBAzureChatAPI api = new BBAzureChatAPI(context, sync);
                    api.showProgress(showProgress);
                    final boolean success = api.getGroups(userId, null);

                    if(success) {
                        // Clear
                        mChatGroups.clear();
                        // Add all
                        mChatGroups.addAll(api.resultGroups);

                        if(listener != null) {
                            listener.onCompleted(api);
                        }
                    } else {
                        if(listener != null) {
                            listener.onFailed(api);
                        }
                    }
                    return success;
                }
            }
        }, context, sync, showProgress, listener);
    }
}
