/*
 * Adapts the activity's shared list, which mixes BBContactSectionItem headers with
 * BBChatContactCellItem contacts, to two row types, with headers pinned by PinnedSectionListView.
 * It also acts as the SectionIndexer used for fast scrolling. mSectionItems caches the headers
 * found in mItems and is rebuilt on every getCount, so it follows in-place changes the activity
 * makes to the shared list. Rows are recycled through view tags that hold one holder class per
 * view type.
 */
package com.peldaro.android.social.fenvato.page.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.BBAppSetting;
import com.peldaro.android.social.fenvato.common.BBUtils;
import com.peldaro.android.social.fenvato.model.call.BBContactSectionItem;
import com.peldaro.android.social.fenvato.model.chat.BBChatContactCellItem;
import com.peldaro.android.ui.common.CircleImageView;
import com.hb.views.PinnedSectionListView;

import java.util.ArrayList;

/**********************************************************************************************
 * 채팅방참여자선택을 위한 Adapter
 **********************************************************************************************/

public class BBAddContactsAdapter extends ArrayAdapter<Object> implements PinnedSectionListView.PinnedSectionListAdapter, SectionIndexer {
    /**
     * View type ids must lie between 0 and getViewTypeCount() - 1, which is why they are 0 and 1.
     */
    private static int CONTACTS_ITEM_TYPE_SECTION = 0;
    private static int CONTACTS_ITEM_TYPE_CELL = 1;

    private Context mContext;
    private Bitmap mProfileBitmap;
    /**
     * Headers in list order, so index i here is section i in getSections and
     * getPositionForSection.
     */
    private ArrayList<BBContactSectionItem> mSectionItems = new ArrayList<BBContactSectionItem>();
    /**
     * Not a copy: the caller keeps mutating this list and then calls notifyDataSetChanged.
     */
    private ArrayList<Object> mItems = null;

    public BBAddContactsAdapter(Context context, int layoutResourceId, ArrayList<Object> data) {
        super(context, layoutResourceId, data);
        mContext = context;
        mItems = data;
        pickUpSections();
    }

    public void pickUpSections() {
        mSectionItems.clear();
        for (int i = 0; i < mItems.size(); i++) {
            if (BBContactSectionItem.class.isInstance(mItems.get(i))) {
                mSectionItems.add((BBContactSectionItem)mItems.get(i));
            }
        }
    }

    @Override
    public int getCount() {
        // The list re-reads getCount after each data change, so the section cache is refreshed
        // here before the new size is reported.
        pickUpSections();
        return mItems.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View targetView = convertView;

        // Because item view types are declared, a recycled convertView always comes from the same
        // type, so the getTag cast below matches the holder class.
        if (getItemViewType(position) == CONTACTS_ITEM_TYPE_CELL) {
            BBChatContactCellItem cellItem = (BBChatContactCellItem)mItems.get(position);

            if (cellItem != null) {
                /**
                 * 성능을 위해 호출할때마다 view를 재창조하는 대신에 최초에만 창조해놓고 view.setTag()를 사용해 두 번째부터는 view.getTag()로 서로 다른점
                 * 들만 수정해준다.
                 */
                BBContactHolder holder;
                if (targetView == null) {
                    targetView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.listitem_add_contacts, parent, false);
                    holder = new BBContactHolder(targetView);
                    targetView.setTag(holder);
                }
                else {
                    holder = (BBContactHolder)targetView.getTag();
                }

                // The placeholder bitmap is decoded once and then shared by every contact row.
                if (mProfileBitmap == null) {
                    mProfileBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_empty_user);
                }

                BBUtils.getInstance(mContext).loadImage(holder.ivProfile, cellItem.dataItem.imageUrl, mProfileBitmap);

                String fullName = cellItem.dataItem.getFullName();

                // Shows the name followed by the id in parentheses, for example "<full name>
                // (<userId>)".
                holder.tvUserName.setText(String.format("%s (%s)", fullName, cellItem.dataItem.userId));
                // The toggle is set from the model on every bind, so a recycled row never keeps
                // another contact's check state.
                holder.tbCheck.setChecked(cellItem.isChecked);
            }
        }
        else if (getItemViewType(position) == CONTACTS_ITEM_TYPE_SECTION) {
            BBContactSectionItem sectionItem = (BBContactSectionItem)mItems.get(position);

            if (sectionItem != null) {
                BBContactsSectionHolder sectionHolder;
                if (targetView == null) {
                    targetView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.sectionitem_callcontact, parent, false);
                    sectionHolder = new BBContactsSectionHolder(targetView);
                    targetView.setTag(sectionHolder);
                }
                else {
                    sectionHolder = (BBContactsSectionHolder)targetView.getTag();
                }

                sectionHolder.tvSectionName.setText(sectionItem.sectionName.toUpperCase(BBAppSetting.getInstance(mContext).getLocale()));
            }
        }
        else {
            // Not reachable while getItemViewType yields only the two types above.
            targetView = null;
        }

        return targetView;
    }

    //================================================================================
    // ArrayAdapter
    //================================================================================

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any item that is not a section header is treated as a contact cell and is cast as one in
        // getView.
        int type = BBContactSectionItem.class.isInstance(mItems.get(position))?CONTACTS_ITEM_TYPE_SECTION:CONTACTS_ITEM_TYPE_CELL;

        return type;
    }

    //================================================================================
    // PinnedSectionListView.PinnedSectionListAdapter
    //================================================================================

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only section header rows stick to the top while scrolling.
        return viewType == CONTACTS_ITEM_TYPE_SECTION;
    }

    //================================================================================
    // SectionIndexer
    //================================================================================
    @Override
    public int getPositionForSection(int section) {
        // A section index past the end is clamped to the last header, so with 3 headers a request
        // for section 5 returns header 2. This expects at least one header in the list.
        int convertedSection = section;
        if (section >= mSectionItems.size()) {
            convertedSection = mSectionItems.size() - 1;
        }

        // The header's stored listIndex is returned as the list position.
        return mSectionItems.get(convertedSection).listIndex;
    }

    @Override
    public int getSectionForPosition(int position) {
        // The position is clamped the same way: with 10 items, position 12 reads item 9.
        int convertedPosition = position;
        if (position >= mItems.size()) {
            convertedPosition = mItems.size() -1;
        }

        int section = 0;
        // Both item types carry their own sectionIndex; any other item type maps to section 0.
        if (BBContactSectionItem.class.isInstance(mItems.get(convertedPosition))) {
            section = ((BBContactSectionItem)mItems.get(convertedPosition)).sectionIndex;
        }
        else if (BBChatContactCellItem.class.isInstance(mItems.get(convertedPosition))) {
            section = ((BBChatContactCellItem)mItems.get(convertedPosition)).sectionIndex;
        }

        return section;
    }

    @Override
    public String[] getSections() {
        // Names are upper-cased with the app's locale, the same way header rows are drawn in
        // getView.
        String[] sectionItems = new String[mSectionItems.size()];
        for (int i = 0; i < mSectionItems.size(); i++) {
            sectionItems[i] = mSectionItems.get(i).sectionName.toUpperCase(BBAppSetting.getInstance(mContext).getLocale());
        }

        return sectionItems;
    }

    /**
     * Caches one contact row's child views so binding avoids repeated findViewById calls.
     */
    private class BBContactHolder {
        public CircleImageView ivProfile;
        public TextView tvUserName;
        public ToggleButton tbCheck;

        public BBContactHolder(View thisView) {
            ivProfile = (CircleImageView)thisView.findViewById(R.id.ivProfile);
            tvUserName = (TextView)thisView.findViewById(R.id.tvUserName);
            tbCheck = (ToggleButton)thisView.findViewById(R.id.tbCheck);
        }
    }

    private class BBContactsSectionHolder {
        public TextView tvSectionName;

        public BBContactsSectionHolder(View thisView) {
            tvSectionName = (TextView)thisView.findViewById(R.id.tvSectionName);

        }
    }
}
