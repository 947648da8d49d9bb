/*
 * Shows the user's conversations in a list, keeps that list current and routes taps to the chat
 * screen. reload asks the messaging engine for conversations and replaces the contents of
 * mConversationList on the UI thread. refreshUserProfiles then fetches sender profiles and redraws
 * the rows once they arrive. The adapter shares that same list object. Reloads run when the views
 * are set up, on every resume, on each new-message broadcast and after a sticky-on-top change. A
 * launch intent may carry a pending conversation id, which initUI opens as soon as the list is set
 * up.
 */
package com.peldaro.android.social.fenvato.page.chat;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.BBApp;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.chat.BBConversation;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureProfileAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureAPICompleteListener;

import java.util.ArrayList;

public class BBConversationListActivity extends BBCommonActivity {

    private ImageButton mIBBack;
    private ImageButton mIBAdd;
    private ListView mLVSessions = null;
    private ProgressDialog mProgressDialog = null;
    private BBConversationListAdapter mConversationAdapter = null;
    private ArrayList<BBConversation> mConversationList = null;
    private ProgressBar mProgressBar;
    /**
     * Conversation to open as soon as the UI is ready; an empty string means there is none.
     */
    private String mPendingConversationId = "";
    /**
     * Forwarded to the chat screen together with mPendingConversationId.
     */
    private boolean mOpenedByReceivedMsg = false;

    private View.OnClickListener mIBBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    private View.OnClickListener mIBAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BBChatOptionsDialog optionsDialog = new BBChatOptionsDialog(BBConversationListActivity.this);

            // Calculate the show position, aligned to the right and bottom edges of the button.
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // Right-aligns the popup with the button, pulled in by a small padding, and places it
            // above the button's bottom edge. For example, a button at x=900 that is 100 wide, a
            // 300-wide popup and 8px of padding give showX = 900 + 100 - 300 - 8 = 692.
            int showX = location[0] + view.getWidth() - optionsDialog.getWidth() -
                    getResources().getDimensionPixelSize(R.dimen.common_padding_small1);
            int showY = location[1] + view.getHeight() - getResources().getDimensionPixelSize(R.dimen.common_padding_medium);
            // Top-left gravity makes showX and showY offsets from the top-left corner of the root
            // view.
            optionsDialog.showAtLocation(view.getRootView(), Gravity.TOP | Gravity.LEFT, showX, showY);
        }
    };

    private AdapterView.OnItemClickListener mLVItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Guards against a position past the end, because an asynchronous reload can replace
            // the list contents.
            if(mConversationList.size() > position) {
                BBConversation oSession = mConversationList.get(position);
                Intent activityConversionIntent = new Intent(BBConversationListActivity.this, BBChatActivity.class);
                activityConversionIntent.putExtra("conversationId", oSession.getConversationId());
                startActivity(activityConversionIntent);
            }
        }
    };

    private AdapterView.OnItemLongClickListener mLVItemLongClickListener = new AdapterView.OnItemLongClickListener(){

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            onMenuSelection(position);
            // Returning true consumes the long press, so the normal item click does not also fire.
            return true;
        }
    };

    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any new-message broadcast re-fetches the whole list, so last messages and badges are
            // updated.
            reload();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras !=null)
        {
            // Missing keys fall back to an empty id and false, so a plain launch opens no
            // conversation.
            mPendingConversationId = extras.getString("conversation_id", "");
            mOpenedByReceivedMsg = extras.getBoolean("message_received", false);
        }

        //register receive broadcast
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13, a receiver registered at runtime must declare its export flag; a
            // not-exported receiver only gets broadcasts from within the app.
            registerReceiver(mHandleMessageReceiver,
                    new IntentFilter("BROADCAST_NEW_MESSAGE_ARRIVED"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mHandleMessageReceiver,
                    new IntentFilter("BROADCAST_NEW_MESSAGE_ARRIVED"));
        }
        setContentView(R.layout.activity_messaging);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-fetches on every return to the screen, so changes made on other screens show up.
        reload();
    }

    @Override
    protected void onDestroy() {
        try {
            // Wrapped because unregistering a receiver that is not registered throws
            // IllegalArgumentException; the error is only logged, so destruction continues.
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
            RemoteLogger.e("UnRegister Receiver Error", "> " + e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public boolean supportOffline() {
        return true;
    }

    @Override
    protected void initUI() {
        mProgressBar = (ProgressBar)findViewById(R.id.progress);
        mIBBack = (ImageButton)this.findViewById(R.id.ibBack);
        mIBBack.setOnClickListener(mIBBackClickListener);
        mIBAdd = (ImageButton)this.findViewById(R.id.ibAdd);

        // The add button is shown only in dev mode.
        mIBAdd.setVisibility(BBApp.devModeOn() ? View.VISIBLE : View.GONE);
        mIBAdd.setOnClickListener(mIBAddClickListener);
        mLVSessions = (ListView)this.findViewById(R.id.listViewConversation);
        mLVSessions.setOnItemClickListener(mLVItemClickListener);
        mLVSessions.setOnItemLongClickListener(mLVItemLongClickListener);

        // The adapter keeps this same list object, so reload must fill it in place with clear and
        // addAll instead of assigning a new list.
        mConversationList = new ArrayList<BBConversation>();
        mConversationAdapter = new BBConversationListAdapter(this, R.layout.listitem_messaging, mConversationList);
        mLVSessions.setAdapter(mConversationAdapter);
        // Cancels every notification this app has posted once the list screen is set up.
        removeNotifications();
        reload();

        // Opens the pending conversation, if there is one, on top of this screen after the list is
        // ready.
        goToConversationScreen();
    }

    private void reload() {
        // The callback may arrive off the UI thread, so the list and adapter are only touched
        // inside runOnUiThread.
        BBMessagingEngine.getInstance(this).getConversationsList(
                new BBMessagingEngineInterface.OnConversationFetchListener() {
                    @Override
                    public void onSuccess(final ArrayList<BBConversation> results) {
                        BBConversationListActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mConversationList.clear();
                                mConversationList.addAll(results);
                                mConversationAdapter.notifyDataSetChanged();
                                // Runs after the list is filled because it reads sender ids from
                                // mConversationList.
                                refreshUserProfiles();
                            }
                        });
                    }

                    @Override
                    public void onFailure(Error error) {

                    }
                }
        );
    }

    private void refreshUserProfiles() {
        // With no conversations there is nothing to fetch, and the progress bar stays hidden.
        if(mConversationList.size() == 0) {
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);
        ArrayList<String> profileIds = new ArrayList<>();
        for(int i = 0; i < mConversationList.size(); i++) {
            BBConversation conversation = mConversationList.get(i);
            // Collects one id per conversation, in list order; duplicate senders are sent as they
            // are.
            profileIds.add(conversation.getSenderId(this));
        }
        final BBAzureProfileAPI profileWebAPI = new BBAzureProfileAPI(this, true);
        profileWebAPI.showProgress(false);
        // On completion the rows are redrawn so the adapter reads the sender details again. Cancel
        // and failure only hide the progress bar and leave the rows as they were.
        profileWebAPI.getProfileByUserIds(profileIds, true, new OnAzureAPICompleteListener() {
            @Override
            public void onCompleted(BBAzureBaseWebAPI webAPI) {
                // Send request completed
                mConversationAdapter.notifyDataSetChanged();
                mProgressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onCanceled(BBAzureBaseWebAPI webAPI) {
                // Canceled to send request
                onFailed(webAPI);
            }

            @Override
            public void onFailed(BBAzureBaseWebAPI webAPI) {
                // Failed to send request
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void goToConversationScreen() {
        // An empty id means the screen was opened without a target conversation.
        if (mPendingConversationId.length() != 0){
            Intent activityConversionIntent = new Intent(this, BBChatActivity.class);
            activityConversionIntent.putExtra("conversationId", mPendingConversationId);
            activityConversionIntent.putExtra("message_received", mOpenedByReceivedMsg);
            startActivity(activityConversionIntent);
        }
    }

    private void removeNotifications(){
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification posted by this app, not only chat notifications.
        mNotificationManager.cancelAll();
    }

    private void onMenuSelection(final int position){

        ArrayList<String> options = new ArrayList<String>();
        final BBConversation conversation = mConversationList.get(position);
        // Offers a single toggle whose label depends on the current sticky state.
        if(conversation.getStickyonTop()){
            options.add(getString(R.string.remove_from_top));
        } else{
            options.add(getString(R.string.sticky_on_top));
        }

        // The dialog title is the sender's full name.
        BBChatOptionDialogBuilder optionDialogBuilder = new BBChatOptionDialogBuilder(this, conversation.getSender(this).getFullName(), options);
        final AlertDialog dialog = optionDialogBuilder.create();
        // Both the back button and a touch outside the dialog close the menu without choosing
        // anything.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        optionDialogBuilder.setListener(new BBChatOptionDialogBuilder.BBChatOptionDialogBuilderListener() {
            @Override
            public void onChooseOption(String option) {
                if (dialog != null){
                    dialog.dismiss();
                }
                // The chosen option is identified by comparing its label with localized strings,
                // so the labels added above must match these resources.
                if(option.equals(getString(R.string.delete_conversation))){
                    AlertDialog alertDialog = new AlertDialog.Builder(BBConversationListActivity.this).create();
                    alertDialog.setTitle(getString(R.string.app_name));
                    alertDialog.setMessage(getString(R.string.msg_delete_conversation));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // position was captured when the menu opened; onDeleteSession reads
                            // that index from the list as it is now.
                            onDeleteSession(position);
                        }
                    });

                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.button_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    alertDialog.show();
                } else if(option.equals(getString(R.string.remove_from_top)) || option.equals(getString(R.string.sticky_on_top))){
                    // Both sticky labels lead to the same toggle, which reads the current flag
                    // itself.
                    onChangeStickyonTop(position);
                }
            }

        });

        dialog.show();
    }

    private void onChangeStickyonTop(int nPosition){
        BBConversation oSession = mConversationList.get(nPosition);
        // Flips the flag locally, then stores the new value through the engine and reloads so the
        // list is fetched again with the change.
        oSession.setStickyonTop(!oSession.getStickyonTop());

        BBMessagingEngine mgEngine = BBMessagingEngine.getInstance(BBConversationListActivity.this);
        mgEngine.makeStickyOnTopConversation(oSession.getConversationId(), oSession.getStickyonTop());
        reload();
    }

    private void onDeleteSession(final int nPosition) {
        String conversationId = mConversationList.get(nPosition).getConversationId();
        BBMessagingEngine mgEngine = BBMessagingEngine.getInstance(this);
        mgEngine.deleteConversation(conversationId, new BBMessagingEngineInterface.OnConversationDeletionListener() {
            @Override
            public void onStarted() {
                // This progress dialog can be cancelled, which affects whether onSuccess updates
                // the list.
                mProgressDialog = ProgressDialog.show(BBConversationListActivity.this, "", "Deleting the conversation ...");
                mProgressDialog.setCancelable(true);
            }

            @Override
            public void onSuccess() {
                // The row is removed locally only while the progress dialog is still showing. If
                // the user cancelled the dialog, the deleted conversation stays in the list until
                // the next reload.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    try {
                        mProgressDialog.dismiss();
                        // Removes by the index captured when the menu opened; long-pressing row 2
                        // removes whatever is at index 2 now.
                        mConversationList.remove(nPosition);
                        mConversationAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        RemoteLogger.e(TAG, e.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onFailure() {
                // Failure only closes the progress dialog and leaves the list unchanged.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    try {
                        mProgressDialog.dismiss();
                    } catch (Exception e) {

                    }
                }
            }
        });
    }
}
