/*
 * Runs the add-friend screen: three ViewPager pages (bump, QR code, search) are switched by
 * buttons or swipes, and friend data arrives from an NFC read, a QR scan result or a nearby-user
 * callback from the bump fragment. NFC and QR payloads are parsed as JSON in processMessage, which
 * can call the bump prize API, runs the loaded script and calls addFriend. addFriend chains into
 * addFriendCard, which sends the user's own card back when mCardId is set. The prize path chains
 * from callBumpPrizeAPI through processBumpResponse to addMlmPointItem. Shared state includes the
 * cached fragments, mCardId, mIsRunning and mCallingApi, and initUI must have built the views and
 * evaluator before any callback fires.
 */
package com.peldaro.android.social.fenvato.page.friends;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvato.R;
import com.evgenii.jsevaluator.JsEvaluator;
import com.evgenii.jsevaluator.interfaces.JsCallback;
import com.peldaro.android.social.fenvato.BBAppSetting;
import com.peldaro.android.social.fenvato.common.BBGPSTracker;
import com.peldaro.android.social.fenvato.common.BBUtils;
import com.peldaro.android.social.fenvato.common.nfc.NfcBeamWriterActivity;
import com.peldaro.android.social.fenvato.common.nfc.NfcUtils;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBMLMPointItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMAccount;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMBumpResponse;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureCardAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureFriendAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureMLMPointAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureAPICompleteListener;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureCommonAPICompleteListener;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMBumpAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.OnMLMAPICompletedListener;
import com.peldaro.android.util.Utils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.ndeftools.Message;
import org.ndeftools.wellknown.TextRecord;

public class BBAddFriendsActivity extends NfcBeamWriterActivity implements
        BBBumpSyncFragment.BumpSyncFragmentListener {

    /**
     * Page count for the adapter and also the offscreen limit; with a limit of 3 and only 3 pages,
     * every page stays attached, so the cached fragments keep their state when the user switches
     * pages.
     */
    private static final int NUM_PAGES = 3;
    private ViewPager mVPFragment;
    private FragmentPagerAdapter mFragmentPagerAdapter;
    /**
     * Cached by the adapter's getItem so the activity can call into the bump fragment (stop
     * bumping, build the NDEF message) from lifecycle and NFC callbacks; null until the pager
     * first requests page 0.
     */
    private BBBumpSyncFragment mFBump;
    private BBQRCodeFragment mFQRCode;
    private BBSearchFragment mFSearch;
    private TextView mTVTitle;
    private ImageButton mBTBack;
    /**
     * True from onResume until onStop; processBumpResponse checks it so a prize dialog is only
     * built while the screen is in the foreground.
     */
    private boolean mIsRunning = true;
    /**
     * Bump type codes travel from the entry point through processMessage, addFriend and the card
     * calls; they pick the log tag and which steps run (prize API only for NFC or Wi-Fi, reward
     * sound only for NFC or QR).
     */
    public final static int BUMP_WIFI = 0;
    public final static int BUMP_NFC = 1;
    public final static int BUMP_QRCODE = 2;
    private static final String TAG_BUMP_WIFI = "WifiBump";
    private static final String TAG_BUMP_NFC = "NfcBump";
    private static final String TAG_BUMP_QRCODE = "QRCodeBump";
    /**
     * View type read from the intent; it selects the title and is handed to the QR fragment.
     */
    public final static int TYPE_ADDFRIEND = 1;
    public final static int TYPE_ADDCARD = 2;
    /**
     * TYPE_KEY and CARD_ID are intent extra keys; CARD_ID, FRIEND_ID, FRIEND_ACC_CODE and
     * FRIEND_MEMBER_CODE are also the JSON field names that processMessage requires in an
     * exchanged message.
     */
    public final static String TYPE_KEY = "type";
    public final static String CARD_ID = "card_id";
    public final static String FRIEND_ID = "friend_id";
    public final static String FRIEND_ACC_CODE = "friend_acc_id";
    public final static String FRIEND_MEMBER_CODE = "friend_member_code";
    private final static String TAG = "AddFriends";
    private int mViewType;
    /**
     * The user's own card id from the intent extras; given to the bump and QR fragments and, when
     * non-null, sent back to the friend after their card is added.
     */
    private String mCardId;
    private ProgressBar mProgressBar;
    private final static String ALEXA_FILENAME = "alexa/alexacode.js";
    /**
     * Text of the script asset, filled in initUI; stays empty if the asset cannot be read.
     */
    private String mAlexaCode = "";
    private JsEvaluator mJsEvaluator;
    private Button mBTBump;
    private Button mBTQrCode;
    private Button mBTSearch;
    /**
     * In this class the flag is only cleared (bump API failure, any point API outcome); it is set
     * from outside through setApiCalling.
     */
    private boolean mCallingApi;

    @Override
    public boolean supportOffline() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only inflates the layout; views are looked up later in initUI.
        setContentView(R.layout.activity_addfriends);
    }

    @Override
    public void onResume() {
        // Re-enables prize dialogs when the screen returns to the foreground.
        mIsRunning = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Clears the running flag first, then stops GPS and any NFC or Wi-Fi bumping so no
        // exchange continues while the screen is hidden.
        mIsRunning = false;
        BBGPSTracker.getInstance(this).stopUsingGPS();
        if (mFBump != null) {
            mFBump.stopBumping();
        }
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only a successful QR scan is handled; any other request code or a cancelled result is
        // ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == BBQRCodeFragment.REQUEST_CODE_QRCODE) {
                // The locale is applied before processMessage so the toasts and dialogs it
                // triggers load their strings afterwards.
                BBAppSetting.getInstance(this).applyLocale();
                // The scanner returns its text in the "RESULT" extra; it is URL-decoded and then
                // treated exactly like an NFC payload, for example "%7B...%7D" becomes "{...}"
                // before JSON parsing.
                String capturedQRCodeValue = intent.getStringExtra("RESULT");
                final String decodedData = Uri.decode(capturedQRCodeValue);
                processMessage(decodedData, BUMP_QRCODE);
            }
        }
    }

    /**
     * Depends on initUI having assigned mProgressBar.
     */
    public void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        // INVISIBLE keeps the bar's layout space, so the surrounding views do not shift when it
        // hides.
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void initUI() {
        // Order matters: the evaluator and script are ready before any message can arrive, and
        // loadBundleInfo runs before the title is chosen and before the adapter is created,
        // because getItem reads mCardId and mViewType.
        mJsEvaluator = new JsEvaluator(this);
        mAlexaCode = getAlexaCodeFile();
        loadBundleInfo();
        mBTBack = (ImageButton) findViewById(R.id.ibBack);
        mBTBack.setOnClickListener(mBTBackClickListener);
        mTVTitle = (TextView) findViewById(R.id.tvTitle);
        // Any value other than TYPE_ADDFRIEND, including the 0 left when the intent has no extras
        // at all, gets the add-card title.
        if (mViewType == TYPE_ADDFRIEND) {
            mTVTitle.setText(R.string.friends_addfriend_title);
        } else {
            mTVTitle.setText(R.string.friends_addcard_title);
        }
        mBTBump = (Button) findViewById(R.id.btBump);
        mBTBump.setOnClickListener(mBTBumpClickListener);
        mBTSearch = (Button) findViewById(R.id.btSearch);
        mBTSearch.setOnClickListener(mBTSearchClickListener);
        mBTQrCode = (Button) findViewById(R.id.btQrCode);
        mBTQrCode.setOnClickListener(mBTQrCodeClickListener);
        mVPFragment = (ViewPager) findViewById(R.id.vpFragment);
        mFragmentPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager());
        mVPFragment.setAdapter(mFragmentPagerAdapter);
        mVPFragment.setOnPageChangeListener(mVPFramgentPageChangeListener);
        // Keeps all pages alive (see NUM_PAGES).
        mVPFragment.setOffscreenPageLimit(NUM_PAGES);

        mProgressBar = (ProgressBar) findViewById(R.id.progress);
    }

    /**
     * With no extras, mViewType stays 0 and mCardId stays null; with extras but no "type" key, the
     * type defaults to TYPE_ADDFRIEND. A missing card id is only logged, and the screen still
     * works but sends no card back.
     */
    private void loadBundleInfo() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mViewType = bundle.getInt(TYPE_KEY, TYPE_ADDFRIEND);
            mCardId = bundle.getString(CARD_ID);
            if (!Utils.isNullOrEmpty(mCardId)) {
                RemoteLogger.i(TAG, String.format("You have default card id = %s", mCardId));
            } else {
                RemoteLogger.e(TAG, "You haven't default card id");
            }
        }
    }

    /**
     * Called both by the tab buttons and by the page-change listener; setCurrentItem on the page
     * already shown does not fire onPageSelected again, so the two paths do not loop. The pointer
     * drawable goes under the selected button and the others are cleared. Leaving page 0 stops NFC
     * and Wi-Fi bumping, but selecting page 0 does not restart it here.
     */
    private void showArrowPointerByPageIndex(int index) {
        mVPFragment.setCurrentItem(index);
        if (index == 0) {
            mBTBump.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources()
                    .getDrawable(R.drawable.ic_pointer));
            mBTSearch.setCompoundDrawables(null, null, null, null);
            mBTQrCode.setCompoundDrawables(null, null, null, null);
        } else if (index == 1) {
            mBTBump.setCompoundDrawables(null, null, null, null);
            mBTQrCode.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources()
                    .getDrawable(R.drawable.ic_pointer));
            mBTSearch.setCompoundDrawables(null, null, null, null);
            if (mFBump != null) {
                mFBump.stopNfcBumping();
                mFBump.stopWifiBumping();
            }
        } else if (index == 2) {
            mBTBump.setCompoundDrawables(null, null, null, null);
            mBTQrCode.setCompoundDrawables(null, null, null, null);
            mBTSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources()
                    .getDrawable(R.drawable.ic_pointer));
            if (mFBump != null) {
                mFBump.stopNfcBumping();
                mFBump.stopWifiBumping();
            }
        }
    }

    /**
     * Back button closes the screen; onStop then stops GPS and bumping.
     */
    private View.OnClickListener mBTBackClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            finish();
        }
    };

    /**
     * Each tab button selects its page through the same method as a swipe, so pointer and bumping
     * state stay consistent.
     */
    private View.OnClickListener mBTBumpClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            showArrowPointerByPageIndex(0);
        }
    };

    private View.OnClickListener mBTQrCodeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showArrowPointerByPageIndex(1);
        }
    };

    private View.OnClickListener mBTSearchClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showArrowPointerByPageIndex(2);
        }
    };

    /**
     * Swipes route through showArrowPointerByPageIndex so the pointer and bump stopping follow the
     * visible page.
     */
    private ViewPager.OnPageChangeListener mVPFramgentPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int page) {
            showArrowPointerByPageIndex(page);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    /**
     * Returns the activity's cached fragment instances, creating each lazily on first request. The
     * card id, and for the QR page the view type, are set again on every request so a recreated
     * page gets current values. Any position other than 0 or 1 yields the search page.
     */
    private class FragmentPagerAdapter extends FragmentStatePagerAdapter {

        public FragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            Fragment frag = null;
            switch (position) {
                case 0:
                    if (mFBump == null) {
                        mFBump = new BBBumpSyncFragment();
                    }
                    mFBump.setCardId(mCardId);
                    frag = mFBump;
                    break;
                case 1:
                    if (mFQRCode == null) {
                        mFQRCode = new BBQRCodeFragment();
                    }
                    mFQRCode.setCardId(mCardId);
                    mFQRCode.setViewType(mViewType);
                    frag = mFQRCode;
                    break;
                case 2:
                default:
                    if (mFSearch == null) {
                        mFSearch = new BBSearchFragment();
                    }
                    frag = mFSearch;
                    break;
            }

            return frag;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    /**
     * Rejects the user's own id with a toast; this check matters most for the Wi-Fi path, because
     * processMessage already filters self for NFC and QR. NFC and QR call with bothConfirmed true
     * and sync false, while Wi-Fi calls with false and true. On success, doMore plays an optional
     * sound and either exchanges cards or shows a plain success toast.
     */
    private void addFriend(final String friendUserId, final String friendCardId,
            boolean bothConfirmed, boolean sync, final int bumptype) {
        final String tag = getTagByBumpType(bumptype);
        RemoteLogger.i(
                tag,
                String.format("Adding Friend API started friend id = %s, friend card id = %s",
                        friendUserId, friendCardId));

        BBUserItem userItem = BBUserItem.getCurrUserItem();
        if (userItem.userId.equals(friendUserId)) {
            Toast.makeText(this, getResources().getString(R.string.friends_error_sameaccount),
                    Toast.LENGTH_LONG).show();
        } else {
            BBAzureFriendAPI api = new BBAzureFriendAPI(this, sync);
            api.showProgress(false);
            api.addFriend(userItem, friendUserId, bothConfirmed, new OnAzureAPICompleteListener() {

                @Override
                public void onFailed(BBAzureBaseWebAPI webapi) {
                    RemoteLogger.e(tag,
                            String.format("Adding Friend API: Failed : %s", webapi.errorMsg));
                    // Failure handling depends on the server's message text: the one-side
                    // confirmation text means a request was sent, and a text equal to the
                    // localized already_exist string means already friends. Any other failure is
                    // only logged and shows nothing.
                    if ("Just confirmed from one side".equals(webapi.errorMsg)) {
                        Toast.makeText(BBAddFriendsActivity.this, R.string.friends_request_sent,
                                Toast.LENGTH_LONG).show();
                    } else if (BBAddFriendsActivity.this.getResources()
                            .getString(R.string.already_exist).equals(webapi.errorMsg)) {
                        Toast.makeText(BBAddFriendsActivity.this,
                                R.string.friends_already_friend, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onCompleted(BBAzureBaseWebAPI webapi) {
                    RemoteLogger.d(tag, "Adding Friend API: Success");
                    doMore();
                }

                @Override
                public void onCanceled(BBAzureBaseWebAPI webapi) {
                    RemoteLogger.d(tag, "Adding Friend API: Canceled");

                }

                private void doMore() {
                    // Play alert sound
                    if ((bumptype == BUMP_NFC || bumptype == BUMP_QRCODE)
                            && BBAppSetting.getInstance(BBAddFriendsActivity.this)
                                    .getRewardRingtone()) {
                        BBUtils.getInstance(BBAddFriendsActivity.this).playSound("foundRecord.wav", false);
                    }
                    // A non-empty friend card id continues into the card exchange. Without one,
                    // the friendship alone is reported as success.
                    if (!Utils.isNullOrEmpty(friendCardId)) {
                        RemoteLogger.i(tag,
                                String.format("Friend card id: Exist id = %s", friendCardId));
                        addFriendCard(friendUserId, friendCardId, bumptype);
                    } else {
                        RemoteLogger.d(tag, "Friend card id: Not Exist");
                        Toast.makeText(BBAddFriendsActivity.this, R.string.friends_adding_success,
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Two-step card exchange. The first call passes the friend id, then the user's id, with the
     * friend's card. When it succeeds and mCardId is non-null, a second call passes the ids in
     * swapped order with the user's own card. exchangeCompleted runs after the second call
     * succeeds, or right away when there is no own card. A failed first call is only logged.
     */
    private void addFriendCard(final String friendUserId, String cardId, final int bumptype) {
        final BBUserItem userItem = BBUserItem.getCurrUserItem();
        final String tag = getTagByBumpType(bumptype);
        RemoteLogger
                .i(tag,
                        String.format(
                                "Adding Friend Card API started user id = %s, friend id = %s, friend card id = %s",
                                userItem.userId, friendUserId, cardId));

        BBAzureCardAPI api = new BBAzureCardAPI(this, false);
        api.showProgress(false);
        api.addFriendCard(friendUserId, userItem.userId,
                cardId, new OnAzureCommonAPICompleteListener(this) {

                    @Override
                    public void onFailed(BBAzureBaseWebAPI webapi) {
                        RemoteLogger.e(tag,
                                String.format("Adding Friend card: Failed : %s", webapi.errorMsg));
                    }

                    @Override
                    public void onCompleted(BBAzureBaseWebAPI webapi) {
                        RemoteLogger.i(
                                tag,
                                String.format("Adding Friend card: Success : cardId = %s",
                                        mCardId));
                        // mCardId is read when the first call completes, not when the exchange
                        // started.
                        if (mCardId != null) {
                            RemoteLogger.d(tag, "You have default card to send?: Success");
                            BBAzureCardAPI api = new BBAzureCardAPI(BBAddFriendsActivity.this,
                                    false);
                            api.showProgress(false);
                            api.addFriendCard(userItem.userId, friendUserId, mCardId,
                                    new OnAzureCommonAPICompleteListener(BBAddFriendsActivity.this) {

                                        @Override
                                        public void onCompleted(BBAzureBaseWebAPI webapi) {
                                            RemoteLogger.e(tag,
                                                    "Adding friend card to send: Success");
                                            exchangeCompleted(bumptype);
                                        }
                                    });

                        } else {
                            RemoteLogger.d(tag, "You have default card to send?: NO");
                            exchangeCompleted(bumptype);
                        }
                    };
                });
    }

    /**
     * Shows the received-card toast and logs the same localized text under the bump type's tag.
     */
    private void exchangeCompleted(int bumptype) {
        String tag = getTagByBumpType(bumptype);
        Toast.makeText(this, getResources().getString(R.string.friends_you_received_card),
                Toast.LENGTH_LONG).show();
        RemoteLogger.d(tag, getResources().getString(R.string.friends_you_received_card));
    }

    /**
     * Starts both reading (detecting) and beaming (pushing); on a device without NFC it only logs,
     * so the bump fragment gets no failure signal from here.
     */
    private void startBeam() {
        if (NfcUtils.isAvailableNfc(this)) {
            startDetecting();
            startPushing();
        } else {
            RemoteLogger.w(TAG_BUMP_NFC, "Nfc is not supported in this phone");
        }

    }

    /**
     * Mirror of startBeam: stops reading and beaming only when NFC is available.
     */
    private void stopBeam() {
        if (NfcUtils.isAvailableNfc(this)) {
            stopDetecting();
            stopPushing();
        } else {
            RemoteLogger.w(TAG_BUMP_NFC, "Nfc is not supported in this phone");
        }
    }

    /**
     * Expects a JSON object with all four keys; a missing key makes getString throw, which is
     * caught below. For example,
     * {"card_id":"c1","friend_id":"u2","friend_acc_id":"a2","friend_member_code":"m2"} received by
     * NFC calls the prize API with the user's ids and codes plus u2/a2/m2, runs the script, then
     * calls addFriend("u2","c1",true,false,BUMP_NFC). The same text from a QR scan skips the prize
     * API. A null message is ignored.
     */
    private void processMessage(String msg, int bumptype) {
        if (msg != null) {
            try {
                JSONObject msgObject = new JSONObject(msg);
                String cardId = msgObject.getString(CARD_ID);
                String friendId = msgObject.getString(FRIEND_ID);
                String friendAccCode = msgObject.getString(FRIEND_ACC_CODE);
                String friendMemberCode = msgObject.getString(FRIEND_MEMBER_CODE);
                BBUserItem currentUserItem = BBUserItem.getCurrUserItem();
                BBMLMAccount currentMLMAccount = currentUserItem.getMLMMainAccount();
                if (friendId.equals(currentUserItem.userId)) {
                    Toast.makeText(this, getResources().getString(R.string.friends_error_sameaccount),
                            Toast.LENGTH_LONG).show();
                } else {
                    // The prize API is only called for NFC or Wi-Fi bump types, and it runs
                    // alongside addFriend; neither waits for the other.
                    if (bumptype == BUMP_NFC || bumptype == BUMP_WIFI) {
                        callBumpPrizeAPI(currentUserItem.userId, currentMLMAccount.accCode,
                                currentUserItem.mlmMemberCode,
                                friendId, friendAccCode, friendMemberCode, false, false, bumptype);
                    }

                    callAlexaScript();
                    addFriend(friendId, cardId, true, false, bumptype);
                }

            } catch (JSONException e) {
                // Only a QR scan tells the user the card is invalid; for the other types a bad
                // payload is just logged under the NFC tag.
                if (bumptype == BUMP_QRCODE) {
                    Toast.makeText(this, getResources().getString(R.string.friends_error_invalidcard),
                            Toast.LENGTH_LONG).show();
                    RemoteLogger.e(TAG_BUMP_QRCODE,
                            String.format("Invalid Bump message format : %s", msg));
                } else {
                    RemoteLogger.e(TAG_BUMP_NFC,
                            String.format("Invalid Bump message format : %s", msg));
                }
            }
        }
    }

    /**
     * resultA 1 is a prize. If both bbcA and vpA are 0, it returns with no dialog or sound. The
     * main amount is bbcA, or vpA when bbcA is 0: for example, bbcA=0 and vpA=5 reports 5 value
     * points. The short message is used when both sub amounts are 0, otherwise the long one.
     * resultA 2 shows a points message only when hpA>0, and its sound plays even when no message
     * applies. Any other result does nothing.
     */
    private void processBumpResponse(BBMLMBumpResponse bumpResponse) {
        if (bumpResponse.resultA == 1) {
            if (bumpResponse.bbcA == 0 && bumpResponse.vpA == 0) {
                return;
            }
            String message = null;
            float mainRewardedAmount = bumpResponse.bbcA;
            String mainRewardedType = getString(R.string.bump_bbpoint);
            if (bumpResponse.bbcA == 0) {
                mainRewardedAmount = bumpResponse.vpA;
                mainRewardedType = getString(R.string.bump_valuepoint);
            }
            if (bumpResponse.subCountA == 0 && bumpResponse.subVPA == 0) {
                message = String.format(getString(R.string.bump_winprize1a), mainRewardedAmount,
                        mainRewardedType);
            } else {
                message = String.format(getString(R.string.bump_winprize1),
                        mainRewardedAmount, mainRewardedType,
                        bumpResponse.subCountA, bumpResponse.subVPA,
                        getString(R.string.bump_valuepoint));
            }
            message = BBUtils.validateDigital(message);

            // The dialog is skipped once the screen has stopped, but the prize sound below still
            // plays.
            if (mIsRunning) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.bump_congratulations));
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                builder.show();
            }
            BBUtils.getInstance(this).playSound("winPrize.wav", false);
        } else if (bumpResponse.resultA == 2) {
            String message = null;
            // hpA>0 with fpA>0 uses the fp-and-hp string (fpA first, then hpA); hpA>0 with fpA==0
            // uses the fp-only string; every other combination leaves message null, so no dialog
            // is shown.
            if (bumpResponse.hpA > 0 && bumpResponse.fpA > 0) {
                message = String
                        .format(getResources().getString(
                                R.string.bump_try_tentimes_getting_fp_and_hp),
                                bumpResponse.fpA,
                                bumpResponse.hpA);
            } else if (bumpResponse.hpA > 0 && bumpResponse.fpA == 0) {
                message = String
                        .format(getResources().getString(R.string.bump_try_fiftytimes_getting_fp),
                                bumpResponse.hpA);
            }
            if (message != null && mIsRunning) {
                message = BBUtils.validateDigital(message);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.bump_congratulations));
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                builder.show();
            }
            BBUtils.getInstance(this).playSound("helloPoint.mp3", false);
        }
    }

    /**
     * Reads the whole asset in one read into a buffer sized by available(). Any IOException is
     * printed and an empty string is returned, so later evaluation simply runs empty text.
     */
    private String getAlexaCodeFile() {

        String text = "";

        try {
            InputStream is = getAssets().open(ALEXA_FILENAME);

            int size = is.available();
            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // Decoded with the platform default charset.
            text = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent arg0) {
        if (mFBump != null)
            return mFBump.getNdefMessage();
        return null;
    }

    @Override
    protected void onNfcPushStateEnabled() {
    }

    @Override
    protected void onNfcPushStateDisabled() {
    }

    @Override
    protected void onNfcPushStateChange(boolean enabled) {
    }

    @Override
    protected void onNdefPushCompleteMessage() {
        if (mFBump != null) {
            mFBump.stopNfcBumping();
        }
    }

    @Override
    protected void readNdefMessage(Message message) {
        if (mFBump != null && mFBump.isBumping()) {
            if (message.size() > 1) {
                try {
                    TextRecord record = (TextRecord) message.get(0);
                    final String msg = record.getText();
                    processMessage(msg, BUMP_NFC);
                } catch (ClassCastException e) {
                    RemoteLogger.e(TAG_BUMP_NFC,
                            String.format("Invalid format Ndef message = %s", message.get(0).toString()));
                }

            }
            if (mFBump != null) {
                mFBump.stopNfcBumping();
            }
        }
    }

    @Override
    protected void readEmptyNdefMessage() {
    }

    @Override
    protected void readNonNdefMessage() {
    }

    @Override
    protected void onNfcStateEnabled() {
    }

    @Override
    protected void onNfcStateDisabled() {
    }

    @Override
    protected void onNfcStateChange(boolean enabled) {
    }

    @Override
    protected void onNfcFeatureNotFound() {
    }

    @Override
    public void startBumping() {
        startBeam();
    }

    @Override
    public void stopBumping() {
        stopBeam();
    }

    @Override
    public void addNearbyUser(String friendUserId, String cardId) {
        RemoteLogger.d(TAG_BUMP_WIFI, "Adding nearby friend");
        if (!Utils.isNullOrEmpty(cardId)) {
            RemoteLogger.d(TAG_BUMP_WIFI, String.format("Friend has default card id = %s", cardId));
        } else {
            RemoteLogger.e(TAG_BUMP_WIFI, "Friend hasn't default card id");
        }
        addFriend(friendUserId, cardId, false, true, BUMP_WIFI);
    }

    public void showNfcSetting() {
        // Opens the system NFC settings through the base activity.
        startNfcSettingsActivity();
    }

    /**
     * Exposes the MLM call flag so callers can avoid starting a second bump prize request while
     * one is running.
     */
    public boolean isMLMAPICalling() {
        return mCallingApi;
    }

    public void setApiCalling(boolean calling) {
        mCallingApi = calling;
    }

    public boolean isNfcEnabled() {
        // nfcEnabled is inherited from the NFC base activity.
        return this.nfcEnabled;
    }

    public void callAlexaScript() {
        // Runs the loaded asset text through the JavaScript evaluator and ignores its result; it
        // is called once for each accepted NFC or QR message.
        mJsEvaluator.evaluate(mAlexaCode, new JsCallback() {
            @Override
            public void onResult(String result) {
            }
        });

    }

    /**
     * The API object receives only both account codes and the first member code; the user ids and
     * the second member code are used only for logging and for the point item. On success the
     * response is shown and a point pair is recorded. A cancel is routed to onFailed, so it shows
     * the failure toast and clears mCallingApi.
     */
    public void callBumpPrizeAPI(final String user1Id, final String acc1Code,
            final String member1Code, final String user2Id,
            final String acc2Code, final String member2Code, boolean secondcall, boolean showprogress, final int bumptype) {

        BBMLMBumpAPI bumpApi = new BBMLMBumpAPI(this, acc1Code, acc2Code,
                member1Code);
        bumpApi.showProgress(showprogress);
        bumpApi.addLanguageOption();
        final String tag = getTagByBumpType(bumptype);
        RemoteLogger
                .d(tag,
                        String.format(
                                "Call bump prize API started user1Id = %s, acc1Code = %s, memb1Code = %s, user2Id = %s, acc2Code = %s, memb2Code = %s, langCode = %s",
                                user1Id, acc1Code, member1Code, user2Id, acc2Code, member2Code, bumpApi.getLanguageCode()));
        bumpApi.exec(new OnMLMAPICompletedListener() {

            @Override
            public void onFailed(BBMLMBaseWebAPI webapi) {
                Toast.makeText(BBAddFriendsActivity.this,
                        BBAddFriendsActivity.this.getString(R.string.mlm_bump_api_fail),
                        Toast.LENGTH_LONG).show();
                mCallingApi = false;
                RemoteLogger.e(tag, "Call bump prize API: Failed (" + webapi.getReturnMessage()
                        + ")");
            }

            @Override
            public void onCompleted(BBMLMBaseWebAPI webapi) {
                RemoteLogger.d(tag, "Call bump prize API: Success");
                processBumpResponse(((BBMLMBumpAPI) webapi).bumpResponse);
                // mCallingApi stays set after a successful prize call until the point API below
                // reports back.
                addMlmPointItem(user1Id, acc1Code, member1Code, user2Id, acc2Code, member2Code);
            }

            @Override
            public void onCanceled(BBMLMBaseWebAPI webapi) {
                RemoteLogger.d(tag, "Call bump prize API: Canceled");
                onFailed(webapi);
            }
        });
    }

    /**
     * Only the two user ids go into the point item; the codes are only logged. Every outcome
     * clears mCallingApi, and logging always uses the Wi-Fi tag whatever the bump type.
     */
    private void addMlmPointItem(final String user1Id, final String acc1Code,
            final String member1Code, final String user2Id, final String acc2Code,
            final String member2Code) {
        RemoteLogger.i(TAG_BUMP_WIFI, String
                .format("Add MLM point API started,user1Id = %s, acc1Code = %s, member1Code = %s, user2Id = %s, acc2Code = %s, member2Code = %s",
                        user1Id, acc1Code, member1Code,
                        user2Id, acc2Code, member2Code));
        BBMLMPointItem pointItem = new BBMLMPointItem();
        pointItem.user1Id = user1Id;
        pointItem.user2Id = user2Id;

        BBAzureMLMPointAPI mlmPointApi = new BBAzureMLMPointAPI(this, true);
        mlmPointApi.showProgress(false);
        mlmPointApi.addPointPair(pointItem, new OnAzureAPICompleteListener() {

            @Override
            public void onFailed(BBAzureBaseWebAPI webapi) {
                RemoteLogger.d(TAG_BUMP_WIFI,
                        String.format("Add MLM point API: Failed : %s", webapi.errorMsg));
                mCallingApi = false;
            }

            @Override
            public void onCompleted(BBAzureBaseWebAPI webapi) {
                RemoteLogger.d(TAG_BUMP_WIFI, "Add MLM point API: Success");
                mCallingApi = false;
            }

            @Override
            public void onCanceled(BBAzureBaseWebAPI webapi) {
                RemoteLogger.d(TAG_BUMP_WIFI, "Add MLM point API: Canceled");
                mCallingApi = false;
            }
        });
    }
    
    /**
     * 0 maps to the Wi-Fi tag and 1 to the NFC tag; every other value, not just 2, maps to the QR
     * tag.
     */
    private String getTagByBumpType(int type) {
        String tag = BUMP_WIFI == type ? TAG_BUMP_WIFI : (BUMP_NFC == type ? TAG_BUMP_NFC : TAG_BUMP_QRCODE);
        return tag;
    }
}
