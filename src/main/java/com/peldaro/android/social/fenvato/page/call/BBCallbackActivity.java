/*
 * Shows the current user's callback numbers in a list with the default number first, and lets the
 * user add, edit, delete or make a number the default. Each resume first draws from the user's
 * cached call info, then asks the web API for the list and redraws when it answers.
 * mCallbackNumberList is the one list shared with the adapter: refreshCallbackNumberList rebuilds
 * it in place and notifies the adapter, so initUI must have created the adapter before any
 * refresh. Tapping a row opens a menu whose item index picks edit, delete or set-as-default, and
 * delete and set-as-default each redraw from a completion listener.
 */
package com.peldaro.android.social.fenvato.page.call;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBCallbackNumberItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureCallAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureCommonAPICompleteListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import junit.framework.Assert;

public class BBCallbackActivity extends BBCommonActivity {
    /**
     * Tag passed to RemoteLogger for the fetch and delete success messages.
     */
    private static final String TAG = "Callback Number";

    // list
    private ArrayList<BBCallbackNumberItem> mCallbackNumberList = new ArrayList<BBCallbackNumberItem>();

    // adapter
    private BBCallbackNumbersAdapter mCallbackNumbersAdapter;

    private ImageButton mBTBack;
    private Button mBTCreate, mBTDone;
    private ListView mLVCallbackNumbers;

    private ImageView mIVSeparator;
    private ProgressBar mProgressBar;
    private ViewGroup mVGDefault;

    /**
     * Built by initMenuItems; the full menu puts set-as-default at index 2 and cancel at 3, the
     * short menu for the default row has cancel at 2, and the dialog switches depend on these
     * positions.
     */
    private CharSequence[] mMenuItems, mSimpleMenuItems;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set here because initUI looks up every view by id in it.
        setContentView(R.layout.activity_callback);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so changes made in the add or edit screen appear when the user
        // comes back.
        refreshUI();
    }

    @Override
    public boolean supportOffline() {
        return true;
    }

    //--------------
    // Initialization
    //--------------

    @Override
    protected void initUI() {
        // Fills the menu arrays before any row can be tapped.
        initMenuItems();

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.international_call_callback_numbers);

        mBTBack = (ImageButton) findViewById(R.id.ibBack);
        mBTBack.setOnClickListener(mBTBackOnClickListener);

        mBTCreate = (Button) findViewById(R.id.btCreate);
        mBTCreate.setOnClickListener(mBTCreateClickListener);

        mBTDone = (Button) findViewById(R.id.btDone);
        mBTDone.setOnClickListener(mBTDoneClickListener);

        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        // Kept hidden because getCallbackNumberList also turns off the API's own progress display.
        mProgressBar.setVisibility(View.INVISIBLE);

        mVGDefault = (ViewGroup) findViewById(R.id.llDefault);
        mIVSeparator = (ImageView) findViewById(R.id.ivSeparator);

        // Needs mVGDefault and mIVSeparator, which are assigned just above.
        showDefaultLayout();

        mLVCallbackNumbers = (ListView) findViewById(R.id.lvCallbackNumbers);
        mLVCallbackNumbers
                .setOnItemClickListener(mLVCallbackNumbersItemClickListener);

        // The adapter is given the same list object, so the in-place rebuilds in
        // refreshCallbackNumberList show up after notifyDataSetChanged; the layout id 0 goes
        // unused because getView inflates its own row layout.
        mCallbackNumbersAdapter = new BBCallbackNumbersAdapter(this, 0,
                mCallbackNumberList);
        mLVCallbackNumbers.setAdapter(mCallbackNumbersAdapter);

    }

    private void initMenuItems() {
        mMenuItems = new CharSequence[]{
                getString(R.string.international_call_edit),
                getString(R.string.international_call_delete),
                getString(R.string.spaxtel_set_as_default),
                getString(R.string.international_call_cancel)
        };

        mSimpleMenuItems = new CharSequence[]{
                getString(R.string.international_call_edit),
                getString(R.string.international_call_delete),
                getString(R.string.international_call_cancel)
        };
    }

    /**
     * Draws at once from cached data, then starts the server fetch, whose callback rebuilds the
     * list again from the new data.
     */
    private void refreshUI() {
        showDefaultLayout();
        refreshCallbackNumberList();
        getCallbackNumberList();
    }

    /**
     * Example: cached numbers Work (default, flagged isDefault), home and Office sort
     * case-insensitively to home, Office, Work; Work is added first and skipped in the loop,
     * giving Work, home, Office.
     */
    private void refreshCallbackNumberList() {
        // Cleared in place rather than replaced, because the adapter holds this exact list.
        mCallbackNumberList.clear();

        // get user item
        BBUserItem currentUserItem = BBUserItem.getCurrUserItem();
        // Fails with an assertion error if there is no current user.
        Assert.assertFalse(currentUserItem == null);

        ArrayList<BBCallbackNumberItem> callbackNumberList = currentUserItem.getCallInfo().getCallbackNumbers();
        // When the cached list is empty, nothing is added, not even a default item, and the list
        // view shows no rows.
        if (callbackNumberList.size() > 0) {
            // sort the callback numbers by description in an ascending order
            Collections.sort(
                    callbackNumberList, new Comparator<BBCallbackNumberItem>() {
                        @Override
                        public int compare(
                                BBCallbackNumberItem lhs, BBCallbackNumberItem rhs) {
                            return lhs.description
                                    .compareToIgnoreCase(rhs.description);
                        }
                    });
            // Putting the default first keeps it at row 0, which the item click listener relies on
            // to choose the short menu.
            BBCallbackNumberItem defaultItem = currentUserItem.getCallInfo().getDefaultCallbackNumber(this);
            if (defaultItem != null) {
                mCallbackNumberList.add(defaultItem);
            }

            for (int i = 0; i < callbackNumberList.size(); i++) {
                // Skips the default flagged in the sorted list so it does not appear twice.
                if (!callbackNumberList.get(i).isDefault) {
                    mCallbackNumberList.add(callbackNumberList.get(i));
                }
            }
        }

        mCallbackNumbersAdapter.notifyDataSetChanged();

    }

    /**
     * Fetches the user's numbers from the server, stores them in the user's call info and rebuilds
     * the list from that.
     */
    private void getCallbackNumberList() {
        // get user item
        final BBUserItem currentUserItem = BBUserItem.getCurrUserItem();
        Assert.assertFalse(currentUserItem == null);

        // call api
        BBAzureCallAPI callApi = new BBAzureCallAPI(this, true);
        // The API's own progress display is turned off, so the fetch runs without a visible
        // indicator.
        callApi.showProgress(false);

        callApi.getCallbackNumbers(currentUserItem.userId, new OnAzureCommonAPICompleteListener(this) {
            @Override
            public void onCompleted(BBAzureBaseWebAPI webapi) {
                // Ignores a response that arrives after the activity is no longer alive, so views
                // are not touched after it is gone.
                if (isAlive()) {
                    RemoteLogger.v(TAG, "Get callback number list: Success");
                    // Replaces the cached numbers with the server result before the list is
                    // rebuilt from them.
                    currentUserItem.getCallInfo().setCallbackNumbers(((BBAzureCallAPI) webapi).resultCallbackNumberItems);
                    refreshCallbackNumberList();
                }
            }
        });
    }

    /**
     * Shows the default section and its separator only when a default number exists; GONE also
     * removes the space they take.
     */
    private void showDefaultLayout() {
        // get user item
        BBUserItem currentUserItem = BBUserItem.getCurrUserItem();
        Assert.assertFalse(currentUserItem == null);
        BBCallbackNumberItem defaultItem = currentUserItem.getCallInfo().getDefaultCallbackNumber(this);

        if (defaultItem != null) {
            mVGDefault.setVisibility(View.VISIBLE);
            mIVSeparator.setVisibility(View.VISIBLE);
        } else {
            mVGDefault.setVisibility(View.GONE);
            mIVSeparator.setVisibility(View.GONE);
        }
    }

    //--------------
    // Listeners
    //--------------

    private View.OnClickListener mBTBackOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Closes the screen; each edit, delete or default change has already gone through its
            // own call, so nothing is saved here.
            finish();
        }
    };

    private View.OnClickListener mBTCreateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // go to add callback page
            Intent intent = new Intent(
                    BBCallbackActivity.this,
                    BBAddCallbackActivity.class);
            // Opens the add screen without the callback-number extra that edit passes.
            startActivity(intent);
        }
    };

    private View.OnClickListener mBTDoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Behaves like the back button and just closes the screen.
            finish();
        }
    };

    private AdapterView.OnItemClickListener mLVCallbackNumbersItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View selectedView,
                                final int position, long arg3) {
            // Position indexes mCallbackNumberList directly, which matches the rows because the
            // adapter shows this same list.
            final BBCallbackNumberItem callbackNumberItem = mCallbackNumberList.get(position);

            // show callback number options dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(BBCallbackActivity.this);
            builder.setTitle(getString(R.string.international_call_callback_numbers));

            // Row 0 is where refreshCallbackNumberList puts the default number, when there is one.
            // Its menu therefore leaves out set-as-default, and index 2 here is cancel.
            if (position == 0 && BBUserItem.getCurrUserItem().getCallInfo()
                    .getDefaultCallbackNumber(BBCallbackActivity.this) != null) {
                // default number
                builder.setItems(mSimpleMenuItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 edits, index 1 deletes, and index 2 (cancel) falls to the
                        // default case and does nothing.
                        switch (which) {
                            case 0: {
                                edit(callbackNumberItem);
                                break;
                            }
                            case 1: {
                                delete(callbackNumberItem);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                });
            } else {
                // non default
                builder.setItems(mMenuItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 edits, 1 deletes, 2 makes the number the default, and 3 (cancel)
                        // does nothing.
                        switch (which) {
                            case 0: {
                                edit(callbackNumberItem);
                                break;
                            }
                            case 1: {
                                delete(callbackNumberItem);
                                break;
                            }
                            case 2: {
                                setAsDefault(callbackNumberItem);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                });
            }

            AlertDialog alert = builder.create();
            // The dialog's list items dismiss it when tapped, after the matching listener runs.
            alert.show();
        }
    };

    //--------------
    // Logic
    //--------------

    private void edit(BBCallbackNumberItem callbackNumberItem) {
        // Opens the add screen with the tapped item under "extra_callback_number", which putExtra
        // accepts only as a Parcelable or Serializable value.
        Intent intent = new Intent(BBCallbackActivity.this,
                BBAddCallbackActivity.class);
        intent.putExtra("extra_callback_number", callbackNumberItem);
        startActivity(intent);
    }

    private void delete(final BBCallbackNumberItem callbackNumberItem) {
        // Asks for confirmation first; only the yes button calls callDeleteApi, and the no button
        // has no listener, so it only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.spaxtel_warning))
                .setMessage(getString(R.string.spaxtel_delete_confirmation))
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                callDeleteApi(callbackNumberItem);
                            }
                        }
                )
                .setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    private void callDeleteApi(final BBCallbackNumberItem callbackNumberItem) {
        // get user item
        BBUserItem currentUserItem = BBUserItem.getCurrUserItem();
        Assert.assertFalse(currentUserItem == null);

        // Removes the number through the user's call info, which owns the cached numbers that the
        // list is rebuilt from.
        currentUserItem.getCallInfo().removeCallbackNumber(
                this,
                callbackNumberItem,
                false,
                true,
                new OnAzureCommonAPICompleteListener(this) {
                    @Override
                    public void onCompleted(BBAzureBaseWebAPI webapi) {
                        RemoteLogger.v(TAG, String.format("Remove callback number: Success id: %s", callbackNumberItem.id));
                        // After removal the default section is rechecked too, since the removed
                        // number may have been the default.
                        showDefaultLayout();
                        refreshCallbackNumberList();
                    }
                });

    }

    private void setAsDefault(BBCallbackNumberItem callbackNumber) {
        // get user item
        BBUserItem currentUserItem = BBUserItem.getCurrUserItem();

        // Only the number's id is sent; the whole item is not needed to change the default.
        currentUserItem.getCallInfo().setDefaultcallbackNumber(
                this,
                callbackNumber.id,
                new OnAzureCommonAPICompleteListener(this) {
                    @Override
                    public void onCompleted(BBAzureBaseWebAPI webapi) {
                        // A full refreshUI is used because the default changed: it updates the
                        // default section, puts the new default at row 0 and fetches the list
                        // again.
                        refreshUI();
                    }
                });
    }
}
