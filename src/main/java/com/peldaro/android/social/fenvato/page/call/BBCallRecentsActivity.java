/*
 * Lists recent calls stored in BBCallSetting and lets the user act on one. A tap opens a dialog
 * menu that calls the number, adds it to favorites or deletes the entry. Deleting reloads the list
 * from the setting into the same list object the adapter holds.
 */
package com.peldaro.android.social.fenvato.page.call;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.phoneno.BBPhoneNormalizer;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.model.azure.BBCallFavoriteItem;
import com.peldaro.android.social.fenvato.model.call.BBRecentItem;

import java.util.ArrayList;

public class BBCallRecentsActivity extends BBCommonActivity {

    private ImageButton mBTBack;
    private Button mBTEdit;
    private ProgressBar mProgressBar;

    private ListView mLVRecents;
    private BBCallRecentsAdapter mRecentsAdapter;
    private ArrayList<BBRecentItem> mItems = new ArrayList<>();
    /**
     * Labels for the tap menu. Their order must match the indices 0, 1 and 2 handled in the
     * dialog's switch.
     */
    private CharSequence[] mMenuItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_recents);
    }

    @Override
    public boolean supportOffline(){
        return true;
    }

    @Override
    protected void initUI() {
        // The menu labels are built here, before any row can be tapped.
        initMenuItems();

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.international_call_recents);

        mBTBack = (ImageButton) findViewById(R.id.ibBack);
        mBTBack.setOnClickListener(mBTBackOnClickListener);

        mBTEdit = (Button) findViewById(R.id.btEdit);
        mBTEdit.setOnClickListener(mBTEditOnClickListener);

        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        // INVISIBLE rather than GONE keeps the space for the progress bar in the layout.
        mProgressBar.setVisibility(View.INVISIBLE);

        mLVRecents = (ListView) findViewById(R.id.lvRecents);
        mLVRecents.setOnItemClickListener(mLVRecentsOnItemClickListener);
        mRecentsAdapter = new BBCallRecentsAdapter(this, 0, mItems);
        mLVRecents.setAdapter(mRecentsAdapter);

        refreshUI();
    }

    private void initMenuItems() {
        mMenuItems = new CharSequence[] {
                getString(R.string.spaxtel_call),
                getString(R.string.spaxtel_added_to_favorite),
                getString(R.string.international_call_delete),
                getString(R.string.international_call_cancel)
        };
    }

    private void refreshUI() {
        getRecents();
    }

    private void getRecents() {
        // The list is refilled in place instead of replaced, because the adapter keeps a reference
        // to this exact ArrayList.
        mItems.clear();
        mItems.addAll(BBCallSetting.getInstance(BBCallRecentsActivity.this).getContactRecentList());
        mRecentsAdapter.notifyDataSetChanged();
    }

    private View.OnClickListener mBTBackOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener mBTEditOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    private AdapterView.OnItemClickListener mLVRecentsOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The item is captured as final so that the dialog callback acts on the row that was
            // tapped, even if mItems changes later.
            final BBRecentItem item = mItems.get(i);
            AlertDialog.Builder builder = new AlertDialog.Builder(BBCallRecentsActivity.this);
            builder.setTitle(getString(R.string.spaxtel_recent_call));
            builder.setItems(mMenuItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Index 3, cancel, matches no case, so choosing it only closes the dialog.
                    switch (which) {
                        case 0:
                            call(item);
                            break;

                        case 1:
                            addToFavorites(item);
                            break;

                        case 2:
                            delete(item);
                            break;
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        }
    };

    /**
     * Opens the keypad with the contact's main number under "extra_phone_no", then closes this
     * screen without a transition.
     */
    private void call(BBRecentItem item) {
        Intent i = new Intent(this, BBCallKeypadActivity.class);
        i.putExtra("extra_phone_no", item.contactItem.getMainPhoneNo());
        startActivity(i);
        finishWithoutAnimation();
    }

    /**
     * Builds a favorite from the contact's name. If the contact has no main number, the number and
     * calling code are left unset.
     */
    private void addToFavorites(BBRecentItem item) {
        Intent i = new Intent(this, BBAddToFavoritesActivity.class);
        BBCallFavoriteItem favoriteItem = new BBCallFavoriteItem();
        favoriteItem.name = item.contactItem.displayName;
        String no = item.contactItem.getMainPhoneNo();
        if (no != null) {
            // The country calling code is derived from the number itself by the phone normalizer.
            favoriteItem.countryCallingCode = BBPhoneNormalizer.getInstance(this).getCountryCallingCode(no);
            favoriteItem.phoneNumber = no;
        }
        i.putExtra("extra_favorite_item", favoriteItem);
        startActivity(i);
    }

    private void delete(BBRecentItem item) {
        // Removes the entry by its recentId, then reloads the whole list from the setting.
        BBCallSetting.getInstance(BBCallRecentsActivity.this).deleteContactRecent(item.recentId);
        refreshUI();
    }
}
