/*
 * Shows the current user's call favorites in a list and lets the user call, edit or delete each
 * one. The list is drawn first from the favorites stored on the user item. A server fetch then
 * overwrites that store and redraws the list. mItems is the one list that both this activity and
 * BBCallFavoritesAdapter read, so each redraw clears and refills it in place. Calling hands the
 * number to BBCallKeypadActivity. Editing and adding both open BBAddToFavoritesActivity. A delete
 * goes through the user's call info and redraws when it completes.
 */
package com.peldaro.android.social.fenvato.page.call;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBCallFavoriteItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureCallAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureCommonAPICompleteListener;

import java.util.ArrayList;

import junit.framework.Assert;

public class BBCallFavoritesActivity extends BBCommonActivity {

    private static final String TAG = "Call Favorite";
    private ImageButton mBTBack;
    private ImageButton mBTPlus;
    private ListView mLVFavorites;
    private ProgressBar mProgressBar;
    /**
     * Backing list of mFavoritesAdapter, which keeps this same object. It must be cleared and
     * refilled, never reassigned, or the list view stops seeing updates.
     */
    private ArrayList<BBCallFavoriteItem> mItems = new ArrayList<BBCallFavoriteItem>();
    /**
     * The order here fixes the dialog indexes handled in the item click switch: 0 call, 1 edit, 2
     * delete, 3 cancel.
     */
    private CharSequence[] mMenuItems;
    private BBCallFavoritesAdapter mFavoritesAdapter;

    private View.OnClickListener mBTBackOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener mBTPlusOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent i = new Intent(BBCallFavoritesActivity.this, BBAddToFavoritesActivity.class);
            startActivity(i);
        }
    };

    private AdapterView.OnItemClickListener mLVFavoritesItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view,
                        final int position, final long id) {
                    // The adapter is backed by mItems, so the list position indexes it directly.
                    // For example, tapping the third row gives mItems.get(2).
                    final BBCallFavoriteItem item = mItems.get(position);

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            BBCallFavoritesActivity.this);

                    builder.setTitle(BBCallFavoritesActivity.this
                            .getString(R.string.spaxtel_recent_call));
                    builder.setItems(mMenuItems, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // which is the index of the tapped entry in mMenuItems. Index 3 and
                            // any other value just let the dialog close.
                            switch (which) {
                                case 0: // Call
                                    call(item);
                                    break;
                                case 1: // Edit
                                    edit(item);
                                    break;
                                case 2: // Delete
                                    delete(item);
                                    break;
                                case 3: // Cancel
                                    break;
                            }
                        }
                    });
                    AlertDialog alert = builder.create();

                    alert.show();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_favorites);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from BBAddToFavoritesActivity after an add or edit
        // shows the stored list again and then fetches the server copy.
        refreshUI();
    }

    @Override
    public boolean supportOffline() {
        return true;
    }

    @Override
    protected void initUI() {
        // Must run before any row can be tapped, because the item click dialog reads mMenuItems.
        initMenuItems();

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.international_call_favorites);

        mBTBack = (ImageButton) findViewById(R.id.ibBack);
        mBTBack.setOnClickListener(mBTBackOnClickListener);

        mBTPlus = (ImageButton) findViewById(R.id.btPlus);
        mBTPlus.setOnClickListener(mBTPlusOnClickListener);

        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        mProgressBar.setVisibility(View.INVISIBLE);

        mLVFavorites = (ListView) findViewById(R.id.lvRecents);
        mLVFavorites.setOnItemClickListener(mLVFavoritesItemClickListener);

        // Passes 0 as the layout id because BBCallFavoritesAdapter.getView inflates its own row
        // layout.
        mFavoritesAdapter = new BBCallFavoritesAdapter(this, 0, mItems);
        mLVFavorites.setAdapter(mFavoritesAdapter);
    }

    private void initMenuItems() {
        mMenuItems = new CharSequence[] {
                getString(R.string.spaxtel_call), getString(R.string.international_call_edit),
                getString(R.string.international_call_delete),
                getString(R.string.international_call_cancel)
        };
    }

    private void refreshUI() {
        // Stored favorites are drawn at once so the screen is not empty while getFavoriteList
        // waits for the server.
        refreshFavoriteList();
        getFavoriteList();
    }

    private void refreshFavoriteList() {
        // Clearing before addAll keeps a row from showing twice when this runs again after the
        // fetch or a removal.
        mItems.clear();

        BBUserItem userItem = BBUserItem.getCurrUserItem();
        // junit Assert throws AssertionFailedError when there is no current user, so every path
        // below can rely on userItem being non-null.
        Assert.assertFalse(userItem == null);

        // show the locally stored favorites
        mItems.addAll(userItem.getCallInfo().getFavoriteNumbers());
        // Needed because mItems was changed directly rather than through the adapter's own add or
        // clear methods.
        mFavoritesAdapter.notifyDataSetChanged();
    }

    private void getFavoriteList() {

        BBAzureCallAPI callApi = new BBAzureCallAPI(this, true);
        // Issues the request with showProgress(false). The activity's own mProgressBar also stays
        // invisible from initUI.
        callApi.showProgress(false);

        final BBUserItem userItem = BBUserItem.getCurrUserItem();
        Assert.assertFalse(userItem == null);

        callApi.getFavoritePhoneNumbers(userItem.userId, new OnAzureCommonAPICompleteListener(
                this) {
            @Override
            public void onCompleted(BBAzureBaseWebAPI webapi) {
                RemoteLogger.v(TAG, "Get Call Favorite List: Success");

                // The server result replaces the stored favorites first, and refreshFavoriteList
                // then redraws from that store. The screen therefore always shows
                // getFavoriteNumbers rather than the raw response.
                userItem.getCallInfo().setFavoriteNumbers(
                        ((BBAzureCallAPI) webapi).resultFavoriteItems);
                refreshFavoriteList();
            }
        });
    }

    private void call(BBCallFavoriteItem item) {
        Intent i = new Intent(this, BBCallKeypadActivity.class);
        // BBCallKeypadActivity reads EXTRA_PHONE_NO in onCreate and starts a call as soon as its
        // UI is set up.
        i.putExtra(BBCallKeypadActivity.EXTRA_PHONE_NO, item.phoneNumber);
        startActivity(i);
    }

    private void edit(BBCallFavoriteItem item) {
        Intent i = new Intent(this, BBAddToFavoritesActivity.class);
        // Same extra key that the keypad's plus button uses, so BBAddToFavoritesActivity receives
        // a BBCallFavoriteItem from either screen.
        i.putExtra("extra_favorite_item", item);
        startActivity(i);
    }

    private void delete(final BBCallFavoriteItem item) {
        // A confirmation step comes first. Only the positive button reaches
        // callDeleteFavoriteItemApi, and the negative button has no listener, so it only closes
        // the dialog.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.spaxtel_warning))
                .setMessage(getString(R.string.spaxtel_delete_confirmation))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        callDeleteFavoriteItemApi(item);
                        // Redraws from the stored favorites only, without fetching the server list
                        // while the removal is pending. The completion callback redraws the list
                        // again once the removal reports back.
                        refreshFavoriteList();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void callDeleteFavoriteItemApi(final BBCallFavoriteItem item) {
        final BBUserItem userItem = BBUserItem.getCurrUserItem();
        Assert.assertFalse(userItem == null);

        // The removal goes through the user's call info rather than mItems. The list changes only
        // when refreshFavoriteList rereads the store.
        userItem.getCallInfo().removeFavoriteNumber(this, item, true, true,

        new OnAzureCommonAPICompleteListener(this) {
            @Override
            public void onCompleted(BBAzureBaseWebAPI webapi) {
                RemoteLogger.v(TAG, "Remove call favorite item: Success");
                refreshFavoriteList();
            }
        });
    }
}
