/*
 * Adapts a mixed list of section headers and contact cells for a list view that pins headers and
 * shows a fast-scroll index. Each entry gets one of two view types, depending on whether it is a
 * BBContactSectionItem, and only header views are pinnable. mSectionItems is derived from the
 * shared mItems list, and getCount rebuilds it on each call so the index follows in-place changes
 * made by the owning screen. The SectionIndexer methods rely on each header's listIndex and each
 * entry's sectionIndex, both set by whatever builds the list.
 */
package com.peldaro.android.social.fenvato.page.call;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.BBAppSetting;
import com.peldaro.android.social.fenvato.model.call.BBContactCellItem;
import com.peldaro.android.social.fenvato.model.call.BBContactSectionItem;
import com.peldaro.android.ui.common.CircleImageView;
import com.hb.views.PinnedSectionListView;

import java.io.InputStream;
import java.util.ArrayList;

public class BBCallContactsAdapter extends ArrayAdapter<Object> implements PinnedSectionListView.PinnedSectionListAdapter, SectionIndexer {
	/**
	 * View type ids must lie from 0 to getViewTypeCount() - 1, which is 0 to 1 here.
	 */
	private static int 						CONTACTS_ITEM_TYPE_SECTION = 0;
	private static int 						CONTACTS_ITEM_TYPE_CELL = 1;
	
    private Context 						mContext;
    private ArrayList<Object> 				mItems = null;
    /**
     * Headers in list order, so element i is section i for the indexer.
     */
    private ArrayList<BBContactSectionItem> mSectionItems = new ArrayList<BBContactSectionItem>();
    
    public BBCallContactsAdapter(Context context, int layoutResourceId, ArrayList<Object> data) {
        super(context, layoutResourceId, data);
        mContext = context;
        mItems = data;
        // Builds the index once for the initial data; getCount keeps it current after that.
        pickUpSections();
    }
    
    public void pickUpSections() {
    	mSectionItems.clear();
    	for(int i = 0;i < mItems.size();i++) {
    		if(BBContactSectionItem.class.isInstance(mItems.get(i)) == true) {
    			BBContactSectionItem sectionItem = (BBContactSectionItem)mItems.get(i);
    			mSectionItems.add(sectionItem);
    		}
    	}
    }
    
    @Override
	public int getCount() {
		// The owning activity clears and refills mItems in place, so the header index is rebuilt
		// here and reflects the list after each notifyDataSetChanged.
		pickUpSections();
		return mItems.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        
        if(getItemViewType(position) == CONTACTS_ITEM_TYPE_CELL) {
        	// The cast holds because getItemViewType returns CELL for every entry that is not a
        	// section item.
        	BBContactCellItem contactDataItem = (BBContactCellItem)mItems.get(position);
        
	        if(contactDataItem != null) {
		        BBContactsCellHolder holder = null;
		        
		        if(row == null) {
		            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		            row = inflater.inflate(R.layout.listitem_call_contact, parent, false);
		            
		            holder = new BBContactsCellHolder(row);
		            row.setTag(holder);
		        }
		        else {
		            holder = (BBContactsCellHolder)row.getTag();
		        }
		        
		        // Same photo handling as the detail screen: the stream is closed, and any failure
		        // falls back to the placeholder.
		        if(contactDataItem.dataItem.photoUri != null) {
		        	try (InputStream photoStream = mContext.getContentResolver().openInputStream(contactDataItem.dataItem.photoUri)) {
		        		holder.ivProfile.setImageDrawable(Drawable.createFromStream(photoStream, null));
		        	}
		        	catch(Exception e) {
		        		holder.ivProfile.setImageResource(R.drawable.ic_empty_user);
		        	}
		        }
		        else {
		        	holder.ivProfile.setImageResource(R.drawable.ic_empty_user);
		        }
		        holder.tvUserName.setText(contactDataItem.dataItem.displayName);
		        // The cell shows only the contact's main number; the full list appears on the
		        // detail screen.
		        holder.tvPhoneNo.setText(contactDataItem.dataItem.getMainPhoneNo());
	        }
        }
        else if(getItemViewType(position) == CONTACTS_ITEM_TYPE_SECTION) {
        	BBContactSectionItem sectionDataItem = (BBContactSectionItem)mItems.get(position);
        	
        	if(sectionDataItem != null) {
		        BBContactsSectionHolder holder = null;
		        
		        if(row == null) {
		            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		            row = inflater.inflate(R.layout.sectionitem_callcontact, parent, false);
		            
		            holder = new BBContactsSectionHolder(row);
		            row.setTag(holder);
		        }
		        else {
		            holder = (BBContactsSectionHolder)row.getTag();
		        }
		        
		        // Upper-cased in the app locale, like getSections, so header text matches the
		        // fast-scroll letters.
		        holder.tvSectionName.setText(sectionDataItem.sectionName.toUpperCase(BBAppSetting.getInstance(mContext).getLocale()));
        	}
        }
        
        return row;
    }

	@Override
	public int getPositionForSection(int section) {
		// A section past the end is clamped to the last header. With 5 headers, section 7 becomes
		// 4.
		if(section >= mSectionItems.size()) {
			section = mSectionItems.size() - 1;
		}
		return mSectionItems.get(section).listIndex;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Positions past the end are clamped to the last entry, in the same way as
		// getPositionForSection.
		if(position >= mItems.size()) {
			position = mItems.size() - 1;
		}
		
		if(BBContactSectionItem.class.isInstance(mItems.get(position))) {
			return ((BBContactSectionItem)mItems.get(position)).sectionIndex;
		}
		else if(BBContactCellItem.class.isInstance(mItems.get(position))) {
			return ((BBContactCellItem)mItems.get(position)).sectionIndex;
		}
		
		// An entry of any other type maps to the first section.
		return 0;
	}

	@Override
	public String[] getSections() {
		// One upper-cased label per header, in list order, for the fast-scroll overlay.
		String[] ret = new String[mSectionItems.size()];
		
		for(int i = 0;i < mSectionItems.size();i++) {
			ret[i] = mSectionItems.get(i).sectionName.toUpperCase(BBAppSetting.getInstance(mContext).getLocale());
		}
		
		return ret;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		return BBContactSectionItem.class.isInstance(mItems.get(position)) ? CONTACTS_ITEM_TYPE_SECTION : CONTACTS_ITEM_TYPE_CELL;
	}
	
	@Override
	public boolean isItemViewTypePinned(int viewType) {
		// Only header rows stick to the top while scrolling.
		return (viewType == CONTACTS_ITEM_TYPE_SECTION) ? true : false;
	}
	
    /**
     * Caches a contact row's photo and two text views for reuse.
     */
    private class BBContactsCellHolder {
    	public CircleImageView	ivProfile;
    	public TextView 		tvUserName;
    	public TextView 		tvPhoneNo;
    	
    	public BBContactsCellHolder(View view) {
    		ivProfile = (CircleImageView)view.findViewById(R.id.ivProfile);
    		tvUserName = (TextView)view.findViewById(R.id.tvUserName);
    		tvPhoneNo = (TextView)view.findViewById(R.id.tvPhoneNo);
        }
    }
    
    /**
     * Caches a header row's single text view.
     */
    private class BBContactsSectionHolder {
    	public TextView tvSectionName;
    	
    	public BBContactsSectionHolder(View view) {
    		tvSectionName = (TextView)view.findViewById(R.id.tvSectionName);
        }
    }
}
