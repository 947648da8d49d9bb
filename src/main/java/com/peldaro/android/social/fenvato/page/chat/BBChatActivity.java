/*
 * Runs a one-to-one chat screen: it shows a conversation's messages from the local store, sends
 * text, emoji and recorded audio, and starts video calls. initUI wires the views, reads the
 * conversation id from the launching intent, registers broadcast receivers, checks the friend
 * relation and syncs history before the first page is loaded. The loaded messages live in one list
 * that the list adapter shares, so every load, send or broadcast changes that list and then
 * refreshes the adapter. Sending is enabled only while the friend check has passed and the network
 * is up, and stopSession unregisters the receivers when the relation fails or the screen is
 * destroyed.
 */
package com.peldaro.android.social.fenvato.page.chat;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.BBApp;
import com.peldaro.android.social.fenvato.common.BBAudioManager;
import com.peldaro.android.social.fenvato.common.BBRecordManager;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.common.ui.BBConversationListView;
import com.peldaro.android.social.fenvato.common.ui.BBRecordButton;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBUserFriendItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.chat.BBChatBackground;
import com.peldaro.android.social.fenvato.model.signal.chat.BBAudioChatMessage;
import com.peldaro.android.social.fenvato.model.signal.chat.BBAudioPlayStatus;
import com.peldaro.android.social.fenvato.model.signal.chat.BBChatMessageStatus;
import com.peldaro.android.social.fenvato.model.signal.chat.BBChatSignalMessage;
import com.peldaro.android.social.fenvato.model.signal.chat.BBChatSignalType;
import com.peldaro.android.social.fenvato.notification.BBChatNotificationManager;
import com.peldaro.android.social.fenvato.notification.BBNotificationManager;
import com.peldaro.android.social.fenvato.notification.BBNotificationType;
import com.peldaro.android.social.fenvato.page.chat.video.BBChatVideoActivity;
import com.peldaro.android.social.fenvato.page.chat.video.BBChatVideoUtils;
import com.peldaro.android.social.fenvato.signal.BBSignalMessageHandler;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureFriendAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureProfileAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureAPICompleteListener;
import com.peldaro.android.util.NetworkUtils;
import com.peldaro.android.util.Utils;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class BBChatActivity extends BBCommonActivity implements EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconButtonClickedListener {

    public static final String FILTER_ACTION_MLM = "filter_action_mlm";
    public static final String KEY_MLM_MSG = "key_mlm_msg";

    /**
     * Chat state values stored in mChatState; since ints default to 0, the screen starts in the
     * friend state until getFriendRelation sets it.
     */
    private static int CHAT_STATE_FRIEND = 0;
    private static int CHAT_STATE_UNFRIEND = 1;

    /**
     * Page size for loading history, both for the first page and for each pull-to-refresh page of
     * older messages.
     */
    private static int LOAD_MORE_COUNT = 20;

    private int mChatState;
    /**
     * Guard so only one profile-and-friend check runs at a time; it is cleared only when that
     * check ends, in whichever callback ends it.
     */
    private boolean mUpdatingFriendRelation = false;

    private String mFriendId;
    private String mConversationId;
    private BBChatListAdapter mListAdapter = null;
    private ArrayList<BBChatSignalMessage> mMessageList = null;
    private Button mBTSend;
    private EmojiconEditText mETMessage;
    private ImageButton mIBBack;
    private BBConversationListView mListView;
    private SwipeRefreshLayout mSwipeLayout;
    private TextView mTVTitle;
    private ImageButton mIBCall;

    private ImageButton mIBVoice;
    private ImageButton mIBEmojicon;
    private BBRecordButton mBTRecord;
    /**
     * True while the voice-record button replaces the text field; flipped on each tap of the voice
     * button.
     */
    private boolean mShouldRecord;
    private ViewGroup mVGMessages;
    private ImageButton mIBChatInfo;
    private RelativeLayout mRootLayout;
    private ImageView mIVChatBackground;
    private ProgressBar mProgressBar;

    /**
     * Set from the "message_received" intent extra when the screen was opened for an incoming
     * message.
     */
    private boolean mOpenedByReceivedMsg = false;

    /**
     * Read by the global layout listener: when true and the soft keyboard appears, the emoji panel
     * is hidden so the two don't share the screen.
     */
    protected boolean shouldShowKeyboard = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Volume keys adjust the music stream while chatting, which audio messages play on;
        // onDestroy restores the ring stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Remove chat notifications
        removeNotifications();

        // update chat background
        updateChatBackground();
    }

    @Override
    protected void onDestroy() {
        // Receivers may already be unregistered by a failed friend check; stopSession catches the
        // resulting exceptions, so calling it again here is harmless.
        stopSession();
        BBAudioManager.getInstance(this).stop();
        BBRecordManager.getInstance(this).stop();
        setVolumeControlStream(AudioManager.STREAM_RING);
        super.onDestroy();
    }

    @Override
    public boolean supportOffline() {
        return true;
    }

    @Override
    protected void initUI() {
        // Must run after setContentView in onCreate, since every view is looked up from that
        // layout.
        mRootLayout = (RelativeLayout)findViewById(R.id.rootLayout);
        // Action bar
        mTVTitle = (TextView) findViewById(R.id.tvTitle);
        mIBBack = (ImageButton) findViewById(R.id.ibBack);
        mIBBack.setOnClickListener(mBackButtonClickListener);
        mBTSend = (Button) findViewById(R.id.btSend);
        mBTSend.setOnClickListener(sendButtonClickListener);

        // Action content
        mListView = (BBConversationListView) findViewById(R.id.lvMessages);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        mSwipeLayout.setOnRefreshListener(mSwipeLayoutRefreshListener);

        mETMessage = (EmojiconEditText) findViewById(R.id.etMessage);
        mETMessage.addTextChangedListener(messageTextWatcher);

        int emojIconPx = (int)this.getResources().getDimension(R.dimen.font_emoji_icon);
        mETMessage.setEmojiconSize(emojIconPx);

        mIBVoice = (ImageButton)findViewById(R.id.ibVoice);
        mIBVoice.setOnClickListener(mIBVoiceClickListener);
        mIBEmojicon = (ImageButton)findViewById(R.id.ibEmojicon);
        mIBEmojicon.setOnClickListener(mIBEmojiClickListener);

        mVGMessages = (ViewGroup)findViewById(R.id.vgMessages);

        mIVChatBackground = (ImageView) findViewById(R.id.ivChatBackground);

        mBTRecord = (BBRecordButton)findViewById(R.id.btRecord);
        mBTRecord.initialize();
        mBTRecord.setContainer(mVGMessages);
        mBTRecord.setListener(mBTRecordListener);

        mProgressBar = (ProgressBar)findViewById(R.id.progress);

        mIBChatInfo = (ImageButton)findViewById(R.id.ibChatInfo);
        mIBChatInfo.setOnClickListener(mIBChatInfoClickListener);
        mIBCall = (ImageButton)findViewById(R.id.ibCall);
        mIBCall.setOnClickListener(mIBCallClickListener);

        // The adapter is handed the same list object that the loaders and send callbacks change,
        // so later edits to mMessageList only need notifyDataSetChanged, not a new adapter.
        mMessageList = new ArrayList<BBChatSignalMessage>();
        mListAdapter = new BBChatListAdapter(BBChatActivity.this, R.layout.listitem_messaging, mMessageList);
        mListAdapter.setListener(mListAdapterListener);
        mListView.setAdapter(mListAdapter);

        Intent intent = getIntent();
        mOpenedByReceivedMsg = intent.getBooleanExtra("message_received", false);
        // The friend id is derived from the conversation id, so a missing "conversationId" extra
        // leaves both unset for the rest of the screen.
        mConversationId = intent.getStringExtra("conversationId");
        mFriendId = BBSignalMessageHandler.getFriendIdFromChannelName(this, mConversationId);

        if (mOpenedByReceivedMsg) {
                BBChatSetting.getInstance(this).handleMLMChatPoint(false, this);
        }

        setEmojiconFragment(false);
        registerReceivers();

        // Called without a progress indicator; if the friend's profile is already cached this also
        // loads the first page of messages right away.
        updateFriendRelation(false);

        mProgressBar.setVisibility(View.VISIBLE);

        // Whether the history sync succeeds or fails, the list is reloaded from the database,
        // keeping its current length: with 45 messages shown it reloads the newest 45; with none
        // it loads LOAD_MORE_COUNT (20).
        BBMessagingEngine.getInstance(this).syncChatHistoryWithV0(mConversationId, new BBMessagingEngineInterface.OnChatEngineGenericResultListener() {
            @Override
            public void onSuccess() {
                loadDataFromDb(0, mMessageList.size() == 0 ? LOAD_MORE_COUNT : mMessageList.size());
                mProgressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFailure(Error error) {
                loadDataFromDb(0, mMessageList.size() == 0 ? LOAD_MORE_COUNT : mMessageList.size());
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        });

        // Runs on every layout pass and guesses keyboard visibility from how much of the root view
        // is hidden.
        mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout () {
                Rect r = new Rect();
                mRootLayout.getWindowVisibleDisplayFrame(r);
                int screenHeight = mRootLayout.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - (r.bottom - r.top);

                // Treats the keyboard as shown when more than a third of the screen is covered:
                // with a root height of 1920 and a visible frame from 0 to 1100, keypadHeight is
                // 820, which is above 640.
                boolean isKeyboardVisible = keypadHeight > screenHeight / 3;
                if (isKeyboardVisible && shouldShowKeyboard) {
                    toggleEmojiInputVisible(false, false);
                }
            }
        });
    }

    /**
     * Refreshed in each onResume, so a background changed on another screen shows up on return;
     * with no background or an empty local path the image is cleared.
     */
    private void updateChatBackground() {
        BBChatBackground background = BBMessagingEngine.getInstance(this).getConversationBackground(mConversationId);
        if (background != null && !Utils.isNullOrEmpty(background.localImageUrl)) {
            Drawable drawable = Drawable.createFromPath(background.localImageUrl);
            mIVChatBackground.setImageDrawable(drawable);
        }
        else
            mIVChatBackground.setImageDrawable(null);
    }

    /**
     * Clears pending chat notifications for this conversation only, each time the screen resumes.
     */
    private void removeNotifications() {
        BBNotificationManager notifManager = BBNotificationManager.getInstance(this);
        BBChatNotificationManager chatNotifManager = (BBChatNotificationManager) notifManager.getNotifications(BBNotificationType.BBNotificationChat);
        chatNotifManager.removeNotifications(mConversationId);
    }

    /**
     * First makes sure the friend's profile is stored locally, fetching it from the server if
     * needed, then checks the friendship; loadDataFromDb does nothing until that profile is
     * present.
     */
    private void updateFriendRelation(final boolean showProgress) {
        if (!mUpdatingFriendRelation) {
            mUpdatingFriendRelation = true;

            BBUserItem senderUser = BBUserItem.getUserItemByUserId(mFriendId);
            if (senderUser == null) {
                BBAzureProfileAPI api = new BBAzureProfileAPI(this, true);
                api.showProgress(showProgress);
                api.getProfile(mFriendId, new OnAzureAPICompleteListener() {
                    @Override
                    public void onFailed(BBAzureBaseWebAPI webapi) {
                        // On a failed or cancelled profile fetch the guard is reset and the
                        // receivers are dropped, so no new messages are loaded live.
                        if (webapi.errorMsg != null)
                            Toast.makeText(BBChatActivity.this, webapi.errorMsg, Toast.LENGTH_LONG).show();
                        mUpdatingFriendRelation = false;
                        stopSession();
                    }

                    @Override
                    public void onCompleted(BBAzureBaseWebAPI webapi) {
                        // The profile now exists, so the first page can load; the guard stays set
                        // until getFriendRelation's callback resets it.
                        loadDataFromDb(0, LOAD_MORE_COUNT);
                        getFriendRelation(showProgress);
                    }

                    @Override
                    public void onCanceled(BBAzureBaseWebAPI webapi) {
                        onFailed(webapi);
                    }
                });
            }
            else {
                loadDataFromDb(0, LOAD_MORE_COUNT);
                getFriendRelation(showProgress);
            }
        }
    }

    /**
     * Asks the server whether the current user and mFriendId are friends; any failure or cancel is
     * treated as not friends.
     */
    private void getFriendRelation(boolean showProgress) {
        BBUserItem currentUser = BBUserItem.getCurrUserItem();

        BBUserFriendItem friendItem = new BBUserFriendItem();
        friendItem.user1Id = currentUser.userId;
        friendItem.user2Id = mFriendId;

        BBAzureFriendAPI api = new BBAzureFriendAPI(this, true);
        api.showProgress(showProgress);
        api.existFriend(friendItem, new OnAzureAPICompleteListener() {
            @Override
            public void onFailed(BBAzureBaseWebAPI webapi) {
                Toast.makeText(BBChatActivity.this, getResources().getString(R.string.message_error_notfriend), Toast.LENGTH_LONG).show();
                // Not friends: sending is disabled through updateUI and live updates stop, but
                // messages already loaded stay visible.
                mChatState = CHAT_STATE_UNFRIEND;
                stopSession();
                updateUI();
                mUpdatingFriendRelation = false;
            }

            @Override
            public void onCompleted(BBAzureBaseWebAPI webapi) {
                mChatState = CHAT_STATE_FRIEND;
                updateUI();
                mUpdatingFriendRelation = false;
            }

            @Override
            public void onCanceled(BBAzureBaseWebAPI webapi) {
                onFailed(webapi);
            }
        });
    }

    /**
     * Refreshes the adapter and jumps to the newest message only when the list is empty of
     * children or its last visible row ends inside the list, so a user scrolled up reading older
     * messages is not pulled to the bottom.
     */
    private void updateListView() {

        mListAdapter.notifyDataSetChanged();

        View lastView = mListView.getChildAt(mListView.getChildCount() - 1);

        // Example: a list 1000 px high whose last child ends at 980 scrolls to the end; a last
        // child ending at 1400 means the view is not at the bottom, so position is kept.
        if (lastView == null || (lastView.getBottom() <= mListView.getHeight())) {
            mListView.setSelection(mMessageList.size() - 1);
            mListView.smoothScrollToPosition(mMessageList.size() - 1);
        }
    }

    /**
     * Each unregisterReceiver is wrapped on its own because the platform throws when a receiver is
     * not registered, and this runs both from failure callbacks and again from onDestroy.
     */
    private void stopSession() {
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
            RemoteLogger.e("UnRegister Message Receiver Error", "> " + e.getMessage());
        }

        try {
            unregisterReceiver(mHandleUpdateReceiver);
        } catch (Exception e) {
            RemoteLogger.e("UnRegister Message Receiver Error", "> " + e.getMessage());
        }

        try {
            unregisterReceiver(mConnectionChangedReceiver);
        } catch (Exception e) {

        }

    }

    private void registerReceivers() {

        // From Android 13, receivers for app-defined actions must be registered with an export
        // flag; these two are registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mHandleMessageReceiver, new IntentFilter("BROADCAST_NEW_MESSAGE_ARRIVED"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(mHandleUpdateReceiver, new IntentFilter("BROADCAST_MESSAGE_UPDATED"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mHandleMessageReceiver, new IntentFilter("BROADCAST_NEW_MESSAGE_ARRIVED"));
            registerReceiver(mHandleUpdateReceiver, new IntentFilter("BROADCAST_MESSAGE_UPDATED"));
        }
        // Connectivity changes only re-run updateUI, which enables or disables sending.
        registerReceiver(mConnectionChangedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The send button needs both the friend state and an available network; in the unfriend state
     * it stays disabled whatever the network does.
     */
    private void updateUI() {
        if (mChatState == CHAT_STATE_FRIEND) {
            mBTSend.setEnabled(NetworkUtils.isNetworkAvailable(this));
        } else if (mChatState == CHAT_STATE_UNFRIEND) {
            mBTSend.setEnabled(false);
        }

        // The title is filled only once the friend's profile is stored locally, so it can stay
        // empty until the profile fetch completes.
        BBUserItem senderUserItem = BBUserItem.getUserItemByUserId(mFriendId);
        if (senderUserItem != null)
            mTVTitle.setText(senderUserItem.getFullName());
    }

    /**
     * Whitespace-only text is not sent; focus moves back to the field instead. The text field is
     * cleared only later, in onMessageCreated.
     */
    public void onSend() {
        if (mETMessage.getText().toString().trim().length() == 0) {
            mETMessage.requestFocus();
        } else {
            String messageText = mETMessage.getText().toString().trim();
            BBMessagingEngine.getInstance(this).sendTextMessage(mConversationId, messageText, messageSendResultListener);
        }
    }

    /**
     * A timestamp of 0 reloads the newest count messages and replaces the whole list; any other
     * value is treated as a request for an older page that is put in front of the list.
     */
    private void loadDataFromDb(final long lastMessageTimeStamp, int count) {
        BBUserItem senderUserItem = BBUserItem.getUserItemByUserId(mFriendId);
        if ( senderUserItem != null) {
            BBMessagingEngine.getInstance(this).getChatMessages(mConversationId, lastMessageTimeStamp, count, new BBMessagingEngineInterface.OnChatMessageFetchListener() {
                @Override
                public void onSuccess(int remainingCount, List<BBChatSignalMessage> results) {
                    // When no older messages remain, pull-to-refresh is turned off so the user
                    // can't ask for more.
                    if (remainingCount <= 0)
                        mSwipeLayout.setEnabled(false);

                    // Locks on the activity so list changes from this callback don't interleave
                    // with other loads that lock the same way.
                    synchronized (BBChatActivity.this) {
                        if (lastMessageTimeStamp != 0) {
                            mMessageList.addAll(0, results);
                            mListAdapter.notifyDataSetChanged();
                            // Keeps the view on the row that was on top before the older page
                            // arrived: with 30 messages shown and 20 older ones fetched, the list
                            // has 50 and position 20 is the former first message.
                            mListView.setSelection(results.size());
                            mSwipeLayout.setRefreshing(false);
                        } else {
                            mMessageList.clear();
                            mMessageList.addAll(results);
                            updateListView();
                        }
                    }
                }

                @Override
                public void onFailure(Error error) {

                }
            }, messageSendResultListener);
        }
    }

    /**
     * The first flag shows or hides the emoji panel; the second also moves the soft keyboard the
     * other way, hiding it when the panel opens and showing it when the panel closes.
     */
    private void toggleEmojiInputVisible(final boolean toggle, boolean toggleKeyboard) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The panel's visibility changes 50 ms after the call, while the icon and keyboard
                // change at once.
                findViewById(R.id.emojiInputLayout).setVisibility(toggle ? View.VISIBLE : View.GONE);
            }
        }, 50);

        mIBEmojicon.setImageResource(toggle ? R.drawable.ic_emoticon_selected : R.drawable.ic_emoticon_normal);

        if (toggleKeyboard) {
            if (toggle) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mETMessage.getWindowToken(), 0);
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mETMessage, InputMethodManager.SHOW_IMPLICIT);
            }
        }

    }

    /**
     * Fills the emoji panel container with the emoji fragment and makes a tap on the text field
     * switch from the emoji panel back to the keyboard.
     */
    private void setEmojiconFragment(boolean useSystemDefault) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.emojiInputLayout, EmojiconsFragment.newInstance(useSystemDefault))
                .commit();
        mETMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shouldShowKeyboard = true;
                toggleEmojiInputVisible(false, true);
            }
        });
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(mETMessage, emojicon);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(mETMessage);
    }

    /**
     * The emoji panel's send button goes through the same path as the regular send button.
     */
    @Override
    public void onEmojiconSendClicked(View v) {
        onSend();
    }

    /**
     * Back first closes an open emoji panel; only with the panel gone does it leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.emojiInputLayout).getVisibility() == View.GONE) {
            super.onBackPressed();
        } else {
            shouldShowKeyboard = false;
            toggleEmojiInputVisible(false, false);
        }
    }

    BroadcastReceiver mConnectionChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            updateUI();
        }
    };

    /**
     * Shared by every send path on this screen (text, audio, call code and resend) and also passed
     * to message loading.
     */
    private BBMessagingEngineInterface.OnMessageSendResultListener messageSendResultListener = new BBMessagingEngineInterface.OnMessageSendResultListener() {
        @Override
        public void onMessageCreated(BBChatSignalMessage newMessage) {
            // The input is cleared only once the engine has created the message, so a failed send
            // before that keeps the typed text.
            mETMessage.setText("");

            Assert.assertTrue(newMessage != null);
            // The new message is appended to the shared list and shown at the bottom if the user
            // is already there.
            mMessageList.add(newMessage);

            updateListView();
        }

        @Override
        public void onMessagePublishStarted(BBChatSignalMessage msg) {
            // Marks the chat point handling as an outgoing message once publishing begins.
            BBChatSetting.getInstance(BBChatActivity.this).handleMLMChatPoint(true, BBChatActivity.this);
        }

        @Override
        public void onFailure(Error error) {
            updateListView();
        }
    };

    /**
     * Handles new-message broadcasts for all conversations, not only the one on screen.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String conversationId = intent.getStringExtra("conversationId");
            String fromUserId = intent.getStringExtra("fromUserId");
            // The user's own messages (call codes, voice) come here too; they are not received.
            if (!BBApp.getCurrentUserId(BBChatActivity.this).equals(fromUserId)) {
                BBChatSetting.getInstance(BBChatActivity.this).handleMLMChatPoint(false, BBChatActivity.this);
            }
            String notificationMessage = intent.getStringExtra("notificationMessage");
            // For this conversation, the newest size + 1 messages are reloaded, which brings the
            // new message in while keeping those already shown; other conversations get a
            // notification unless muted.
            if (conversationId.equals(mConversationId)) {
                loadDataFromDb(0, mMessageList.size() + 1);
            } else if (!BBMessagingEngine.getInstance(BBChatActivity.this).isMutedConversation(conversationId)) {
                BBChattingUtilities.showMessageNotification(BBChatActivity.this, fromUserId, conversationId, notificationMessage);
            }
        }
    };

    /**
     * A message update only refreshes the rows from the existing list; nothing is reloaded from
     * the database.
     */
    private final BroadcastReceiver mHandleUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateListView();
        }
    };

    private View.OnClickListener mBackButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener mIBChatInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(BBChatActivity.this, BBChatInfoActivity.class);
            intent.putExtra("conversationId", mConversationId);
            startActivity(intent);
        }
    };

    /**
     * Sends the call-start code as a message that is not stored in the database, then opens the
     * video screen as the caller for this conversation.
     */
    private View.OnClickListener mIBCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Send the call start code
            String msg = BBChatVideoUtils.createCodeStartCallVideo(BBApp.getCurrentUserId(BBChatActivity.this));
            BBMessagingEngine.getInstance(BBChatActivity.this).sendTextMessageNonSaveDB(mConversationId, msg, messageSendResultListener);
            Intent intent = new Intent(BBChatActivity.this, BBChatVideoActivity.class);
            intent.putExtra("conversationId", mConversationId);
            intent.putExtra("iscaller", true);
            startActivity(intent);
        }
    };

    /**
     * Loads the page older than the first message in the list; with an empty list it passes -1,
     * which loadDataFromDb still treats as an older-page request because it is not 0.
     */
    private SwipeRefreshLayout.OnRefreshListener mSwipeLayoutRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            long lastMessageTimeStamp = mMessageList.size() > 0 ? mMessageList.get(0).createdTime : -1;
            loadDataFromDb(lastMessageTimeStamp, LOAD_MORE_COUNT);
        }
    };

    /**
     * Switches between text and voice input; in voice mode the record button replaces the text
     * field, the send button is hidden and the keyboard goes away.
     */
    private View.OnClickListener mIBVoiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mShouldRecord = !mShouldRecord;
            if(mShouldRecord) {
                mBTRecord.setVisibility(View.VISIBLE);
                mETMessage.setVisibility(View.INVISIBLE);
                mIBVoice.setImageResource(R.drawable.ic_voice_end);
                mBTSend.setVisibility(View.INVISIBLE);
                mETMessage.clearFocus();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mETMessage.getWindowToken(), 0);
            }
            else {
                mBTRecord.setVisibility(View.INVISIBLE);
                mETMessage.setVisibility(View.VISIBLE);
                mIBVoice.setImageResource(R.drawable.ic_voice_start);
                // Back in text mode the send button only reappears if the field still holds text,
                // matching the text watcher's rule.
                mBTSend.setVisibility(Utils.isNullOrEmpty(mETMessage.getText().toString()) ? View.GONE : View.VISIBLE);
                mETMessage.requestFocus();

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mETMessage, 0);

                // An open emoji panel is closed on return to text mode, so the keyboard shown
                // above does not appear together with it.
                final View emojiInputLaout = findViewById(R.id.emojiInputLayout);
                if (emojiInputLaout.getVisibility() == View.VISIBLE) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            emojiInputLaout.setVisibility(View.GONE);
                        }
                    }, 50);

                    mIBEmojicon.setImageResource(R.drawable.ic_emoticon_normal);
                }

            }
        }
    };

    /**
     * Toggles between the emoji panel and the keyboard: an open panel is closed and the keyboard
     * shown, otherwise the panel opens and the keyboard hides.
     */
    private View.OnClickListener mIBEmojiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            shouldShowKeyboard = (findViewById(R.id.emojiInputLayout).getVisibility() == View.VISIBLE);
            boolean isEmojiVisible = findViewById(R.id.emojiInputLayout).getVisibility() == View.VISIBLE;
            if (isEmojiVisible) {
                shouldShowKeyboard = true;
                toggleEmojiInputVisible(false, true);
            } else {
                shouldShowKeyboard = false;
                toggleEmojiInputVisible(true, true);
            }
        }
    };

    /**
     * Recording start and end come from the record button.
     */
    private BBRecordButton.BBRecordButtonListener mBTRecordListener = new BBRecordButton.BBRecordButtonListener() {
        @Override
        public void onRecordStarted() {
            // Any audio message marked as playing is reset to not playing so the list stops
            // showing playback while recording.
            for(BBChatSignalMessage message : mMessageList) {
                if(message.chatType == BBChatSignalType.BBSignalChatAudio) {
                    BBAudioChatMessage audioMessage = (BBAudioChatMessage)message;
                    if(audioMessage.playStatus == BBAudioPlayStatus.BBStatusPlaying) {
                        audioMessage.playStatus = BBAudioPlayStatus.BBStatusNotPlaying;
                    }
                }
            }

            mListAdapter.notifyDataSetChanged();
        }

        @Override
        public void onRecordFinished() {
            // Send the message
            BBMessagingEngine.getInstance(BBChatActivity.this).sendAudioMessage(mConversationId, BBRecordManager.getInstance(BBChatActivity.this).getFilePath(), messageSendResultListener);
        }
    };

    private View.OnClickListener sendButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onSend();
        }
    };

    /**
     * Called by the adapter when an audio row is tapped; at most one audio message is left marked
     * as playing.
     */
    private BBChatListAdapter.BBChatListAdapterListener mListAdapterListener = new BBChatListAdapter.BBChatListAdapterListener() {
        @Override
        public void needRefresh(long messageId) {
            // Stop audio first
            BBAudioManager.getInstance(BBChatActivity.this).stop();
            // Set the status for this voice
            for(BBChatSignalMessage message : mMessageList) {
                if(message.chatType == BBChatSignalType.BBSignalChatAudio) {
                    BBAudioChatMessage audioMessage = (BBAudioChatMessage)message;
                    // The tapped message flips its state and every other playing audio message is
                    // reset: tapping a playing clip stops it, tapping another starts it and stops
                    // the first.
                    if(audioMessage.rid == messageId) {
                        if(audioMessage.playStatus == BBAudioPlayStatus.BBStatusNotPlaying) {
                            audioMessage.playStatus = BBAudioPlayStatus.BBStatusPlaying;
                        }
                        else {
                            audioMessage.playStatus = BBAudioPlayStatus.BBStatusNotPlaying;
                        }
                    }
                    else {
                        if(audioMessage.playStatus == BBAudioPlayStatus.BBStatusPlaying) {
                            audioMessage.playStatus = BBAudioPlayStatus.BBStatusNotPlaying;
                        }
                    }
                }
            }

            updateListView();
        }

        // Asks for confirmation before resending a message shown as failed.
        @Override
        public void resend(final BBChatSignalMessage message) {

            new AlertDialog.Builder(BBChatActivity.this)
                    .setTitle(getString(R.string.confirmation))
                    .setMessage(getString(R.string.resend_this_message))
                    .setPositiveButton(getString(R.string.resend), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Re-checks the status when the user confirms, so a message that got
                            // delivered while the dialog was open is not sent twice.
                            if(message != null && message.status == BBChatMessageStatus.BBStatusNotDelivered) {
                                BBMessagingEngine.getInstance(BBChatActivity.this).resendMessage(message, messageSendResultListener);
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    };

    private TextWatcher messageTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        // The send button shows whenever the field is not empty, including text that is only
        // spaces; onSend then refuses that text.
        @Override
        public void afterTextChanged(Editable editable) {
            mBTSend.setVisibility(Utils.isNullOrEmpty(editable.toString()) ? View.GONE : View.VISIBLE);
        }
    };
}
