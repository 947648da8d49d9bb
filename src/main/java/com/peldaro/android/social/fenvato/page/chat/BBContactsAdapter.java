/*
 * Feeds a pinned-section contact list from one mixed list in which BBContactSectionItem headers
 * sit between BBChatContactCellItem rows. pickUpSections copies the headers, in list order, into a
 * side list that getSections and getPositionForSection index. getCount re-runs it so that index
 * follows whatever the shared list holds at that moment. getItemViewType tells headers from rows,
 * and getView inflates and binds the matching layout through a view holder kept in the view tag.
 * Header rows are the ones that stay pinned at the top while scrolling.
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

import com.fenvato.R;
import com.peldaro.android.social.fenvato.BBAppSetting;
import com.peldaro.android.social.fenvato.common.BBUtils;
import com.peldaro.android.social.fenvato.model.call.BBContactSectionItem;
import com.peldaro.android.social.fenvato.model.chat.BBChatContactCellItem;
import com.peldaro.android.ui.common.CircleImageView;
import com.hb.views.PinnedSectionListView;

import java.util.ArrayList;

public class BBContactsAdapter extends ArrayAdapter<Object> implements PinnedSectionListView.PinnedSectionListAdapter, SectionIndexer {

    /**
     * View-type ids; they must stay within 0 to getViewTypeCount() - 1, because the list view uses
     * them to choose which pool of recycled views to draw from.
     */
    private static int CONTACTS_ITEM_TYPE_SECTION = 0;
    private static int CONTACTS_ITEM_TYPE_CELL = 1;

    private Context   mContext;
    /**
     * Headers only, in the order they appear in mItems, so index i here is section i for the
     * fast-scroll index.
     */
    private ArrayList<BBContactSectionItem> mSectionItems = new ArrayList<BBContactSectionItem>();
    /**
     * The same list object passed to the superclass, so changes the caller makes to that list are
     * read here directly.
     */
    private ArrayList<Object> mItems                      = null;
    /**
     * Placeholder avatar, decoded once on first use and then shared by every contact row.
     */
    private Bitmap            mProfileBitmap              = null;

    public BBContactsAdapter(Context context, int resource, ArrayList<Object> objects) {
        super(context, resource, objects);

        this.mContext = context;
        this.mItems = objects;

        pickUpSections();
    }

    /**
     * Rebuilds mSectionItems from scratch by scanning mItems for header objects; contact cells are
     * skipped.
     */
    public void pickUpSections() {
        this.mSectionItems.clear();
        for(int i = 0; i < this.mItems.size(); i++) {
            if (BBContactSectionItem.class.isInstance(this.mItems.get(i))) {
                this.mSectionItems.add((BBContactSectionItem)this.mItems.get(i));
            }
        }
    }

    @Override
    public int getCount() {
        // Rebuilding here keeps the header index in step with any additions or removals in the
        // shared list each time the list view asks for the size.
        pickUpSections();
        return this.mItems.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (getItemViewType(position) == CONTACTS_ITEM_TYPE_CELL) {
            BBChatContactCellItem item = (BBChatContactCellItem)this.mItems.get(position);
            if (item != null) {
                // Binding data to BBContactHolder
                BBContactHolder holder = null;
                if (view == null) {
                    // Inflation casts the context to Activity, so the adapter must be created with
                    // an Activity context.
                    view = ((Activity)this.mContext).getLayoutInflater().inflate(R.layout.listitem_contact, parent, false);
                    holder = new BBContactHolder(view);
                    view.setTag(holder);
                } else {
                    holder = (BBContactHolder)view.getTag();
                }

                // Profile picture
                if (mProfileBitmap == null) {
                    mProfileBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_empty_user);
                }
                BBUtils utils = BBUtils.getInstance(mContext);
                utils.loadImage(holder.ivProfile, item.dataItem.imageUrl, mProfileBitmap);

                // Set the user's name
                String userName = item.dataItem.getFullName();
                // Shows the full name followed by the user id in brackets, e.g. "Ann Lee (42)".
                holder.tvUserName.setText(String.format("%s (%s)", userName, item.dataItem.userId));
            }
        } else if (getItemViewType(position) == CONTACTS_ITEM_TYPE_SECTION) {
            BBContactSectionItem item = (BBContactSectionItem)this.mItems.get(position);
            if (item != null) {
                // Binding data to BBContactsSectionHolder
                BBContactsSectionHolder holder = null;
                if (view == null) {
                    view = ((Activity)this.mContext).getLayoutInflater().inflate(R.layout.sectionitem_callcontact, parent, false);
                    holder = new BBContactsSectionHolder(view);
                    view.setTag(holder);
                } else {
                    holder = (BBContactsSectionHolder)view.getTag();
                }

                // Setting the section name
                holder.tvSectionName.setText(item.sectionName.toUpperCase(BBAppSetting.getInstance(this.mContext).getLocale()));
            }
        } else {
            // getItemViewType only ever returns the two types handled above, so this branch is not
            // reached.
            view = null;
        }

        return view;
    }

    @Override
    public int getPositionForSection(int section) {
        int sectionIdx = section;
        // Clamps an out-of-range section to the last header. With 3 headers, a request for section
        // 5 reads header 2 and returns that header's listIndex.
        if (section >= this.mSectionItems.size()) {
            sectionIdx = this.mSectionItems.size() - 1;
        }
        return this.mSectionItems.get(sectionIdx).listIndex;
    }

    @Override
    public int getSectionForPosition(int position) {
        int position_modify = position;
        // Clamps past-the-end positions to the last item before looking it up.
        if (position >= this.mItems.size()) {
            position_modify = this.mItems.size() - 1;
        }
        // Headers and contact cells both carry their own sectionIndex; any other object maps to
        // section 0.
        return BBContactSectionItem.class.isInstance(this.mItems.get(position_modify)) ? ((BBContactSectionItem)this.mItems.get(position_modify)).sectionIndex :
                BBChatContactCellItem.class.isInstance(this.mItems.get(position_modify)) ? ((BBChatContactCellItem)this.mItems.get(position_modify)).sectionIndex : 0;
    }

    @Override
    public String[] getSections() {
        String[] sections = new String[this.mSectionItems.size()];

        for(int i = 0; i < this.mSectionItems.size(); i++) {
            // Upper-cased with the app's configured locale, the same way getView formats header
            // text, so fast-scroll labels match the headers.
            sections[i] = this.mSectionItems.get(i).sectionName.toUpperCase(BBAppSetting.getInstance(mContext).getLocale());
        }

        return sections;
    }

    @Override
    public int getViewTypeCount() {
        // Two pools: one for section headers and one for contact rows.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a header is treated as a contact cell, and getView then casts it to
        // BBChatContactCellItem.
        return BBContactSectionItem.class.isInstance(this.mItems.get(position)) ? CONTACTS_ITEM_TYPE_SECTION : CONTACTS_ITEM_TYPE_CELL;
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only header rows stick to the top while scrolling.
        return (viewType == CONTACTS_ITEM_TYPE_SECTION) ? true : false;
    }

    /**
     * Caches the row's image and name views in the view tag so recycled rows skip findViewById.
     */
    private class BBContactHolder {

        public CircleImageView ivProfile;
        public TextView tvUserName;

        public BBContactHolder(View rootView) {
            ivProfile = (CircleImageView)rootView.findViewById(R.id.ivProfile);
            tvUserName = (TextView)rootView.findViewById(R.id.tvUserName);
        }
    }

    private class BBContactsSectionHolder {

        public TextView tvSectionName;

        public BBContactsSectionHolder(View rootView) {
            tvSectionName = (TextView) rootView.findViewById(R.id.tvSectionName);
        }
    }

}
