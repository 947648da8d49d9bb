/*
 * Adapter for a pinned-section list that mixes section header items with contact cell items,
 * rendering each type with its own row layout and holder. It reads the caller's list directly and
 * rescans it for headers on every getCount, so the section index stays in step when the caller
 * changes the list and calls notifyDataSetChanged. The section headers support both the pinned
 * header behaviour and fast-scroll lookup between positions and sections.
 */
package com.peldaro.android.social.fenvato.page.friends;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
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

public class BBCardOwnersAdapter extends ArrayAdapter<Object> implements PinnedSectionListView.PinnedSectionListAdapter, SectionIndexer {
	private Context											mContext;
	private ArrayList<BBContactSectionItem>					mSectionItems		= new ArrayList<BBContactSectionItem>();
	/**
	 * The same list given to the superclass; the caller owns it and changes it in place.
	 */
	private ArrayList<Object>								mItems 				= null;
	/**
	 * The placeholder avatar is decoded once on first use and shared by every cell row.
	 */
	private Bitmap											mProfileBitmap;

    /**
     * The view type values must lie between 0 and getViewTypeCount minus one, which is why they
     * are 0 and 1.
     */
    private static int										CONTACTS_ITEM_TYPE_SECTION		= 0;
    private static int										CONTACTS_ITEM_TYPE_CELL			= 1;
	
    class BBContactHolder
    {
    	public CircleImageView								ivProfile;
    	public TextView										tvUserName;
    	
    	public BBContactHolder(View view) {
    		ivProfile	= (CircleImageView) view.findViewById(R.id.ivProfile);
    		tvUserName	= (TextView) view.findViewById(R.id.tvUserName);
    	}    
    }

    private class BBContactsSectionHolder
    {
    	public TextView									tvSectionName;
    	
    	public BBContactsSectionHolder(View view) {
    		tvSectionName		= (TextView) view.findViewById(R.id.tvSectionName);
    	}
    }

    //	initialize
    public BBCardOwnersAdapter(Context context, int textViewResourceId, ArrayList<Object> data) {
    	
    	super(context, textViewResourceId, data);
    	 
    	mContext = context;
    	mItems = data;
    	
    	pickUpSections();
    }

    /**
     * Headers are collected in list order, so a header's index in mSectionItems is its section
     * number for SectionIndexer.
     */
    public void pickUpSections() {
    	mSectionItems.clear();
    	for(int i=0; i<mItems.size(); i++) {
    		if(BBContactSectionItem.class.isInstance(mItems.get(i)) == true) {
    			mSectionItems.add((BBContactSectionItem)mItems.get(i));
    		}
    	}
    }
    
    public int getCount() {
    	// Rescanning here keeps the section list in step with any change the caller made to the
    	// shared list.
    	pickUpSections();
    	
    	return mItems.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	View row = convertView;

    	//	get item view
    	if(getItemViewType(position) == CONTACTS_ITEM_TYPE_CELL) {
    		BBChatContactCellItem cellItem = (BBChatContactCellItem) mItems.get(position);    		    		
    		if(cellItem != null) {
    			BBContactHolder holder;
        		
		        // A recycled row is reused only if it carries a holder tag. ListView recycles rows
		        // per view type, so a reused tag here is a BBContactHolder.
		        if (row == null || row.getTag() == null)
		        {
		            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
		            row = inflater.inflate(R.layout.listitem_contact, parent, false);

		            holder = new BBContactHolder(row);
		            row.setTag(holder);
		        }
		        else
		        {
		            holder = (BBContactHolder)row.getTag();
		        }

		        if (mProfileBitmap == null) {
		        	mProfileBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_empty_user);
		        }
		        BBUtils.getInstance(mContext).loadImage(holder.ivProfile, cellItem.dataItem.imageUrl, mProfileBitmap);	            
		        String fullName = cellItem.dataItem.getFullName();	            
	            // Example row text: name Ann Lee with id ann1 shows "Ann Lee (ann1)".
	            holder.tvUserName.setText(String.format("%s (%s)", fullName, cellItem.dataItem.userId));
    		}    		
    	}
    	else if(getItemViewType(position) == CONTACTS_ITEM_TYPE_SECTION) {
    		BBContactSectionItem sectionItem = (BBContactSectionItem)mItems.get(position);
    		
    		if(sectionItem != null) {
        		BBContactsSectionHolder sectionHolder;
        		if (row == null)
                {
                    LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
                    row = inflater.inflate(R.layout.sectionitem_callcontact, parent, false);

                    sectionHolder = new BBContactsSectionHolder(row);
                    row.setTag(sectionHolder);
                }
                else
                {
                	sectionHolder = (BBContactsSectionHolder)row.getTag();
                }
        		
        		// The header text is upper-cased with the app locale, the same way getSections
        		// builds the fast-scroll labels.
        		sectionHolder.tvSectionName.setText(sectionItem.sectionName.toUpperCase(BBAppSetting.getInstance(mContext).getLocale()));            		
    		}    		
    	}
    	else {
    		row = null;
    	}
        
        return row;
    }

	@Override
	public int getPositionForSection(int section) {
        // Out-of-range sections clamp to the last one. Example: with 5 sections, section 7 maps to
        // index 4. At least one section header must exist.
        if (section >= mSectionItems.size()) {
            section = mSectionItems.size() - 1;
        }
        
        return mSectionItems.get(section).listIndex;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Positions past the end clamp to the last item. Items of neither known type report
		// section 0.
		if(position >= mItems.size()) {
			position = mItems.size()-1;
		}
		
		return (BBContactSectionItem.class.isInstance(mItems.get(position)) == true ? 
				((BBContactSectionItem)(mItems.get(position))).sectionIndex :
				(BBChatContactCellItem.class.isInstance(mItems.get(position)) == true ?
						((BBChatContactCellItem)(mItems.get(position))).sectionIndex : 0));
	}

	@Override
	public String[] getSections() {
        String[] sectionItems = new String[mSectionItems.size()];
        for(int i=0; i<mSectionItems.size(); i++) {
        	sectionItems[i] = mSectionItems.get(i).sectionName.toUpperCase(BBAppSetting.getInstance(mContext).getLocale());
        }
        
        return sectionItems;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Anything that is not a section header is treated as a cell, so getView casts it to
		// BBChatContactCellItem.
		return (BBContactSectionItem.class.isInstance(mItems.get(position)) == true ?
				CONTACTS_ITEM_TYPE_SECTION : CONTACTS_ITEM_TYPE_CELL);
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		// Only section headers stay pinned at the top while scrolling.
		return (viewType == CONTACTS_ITEM_TYPE_SECTION);
	}
}
