/*
 * Binds each phone number of a contact to a row showing its type label and its number. Inflated
 * rows are reused through a holder stored in the row's tag. Rows are inflated through the context
 * cast to Activity, so the adapter must be built with an Activity.
 */
package com.peldaro.android.social.fenvato.page.call;

import android.app.Activity;
import android.content.Context;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.model.call.BBPhoneNumberItem;

import java.util.ArrayList;

public class BBCallContactDetailAdapter extends ArrayAdapter<BBPhoneNumberItem> {
    private Context 						mContext;
    private ArrayList<BBPhoneNumberItem>	mItems = null;
    
    /**
     * layoutResourceId only reaches the superclass; getView inflates its own row layout. mItems
     * refers to the caller's list.
     */
    public BBCallContactDetailAdapter(Context context, int layoutResourceId, ArrayList<BBPhoneNumberItem> data) {
        super(context, layoutResourceId, data);
        mContext = context;
        mItems = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        
        BBPhoneNumberItem phoneNumberItem = mItems.get(position);
        
        // A null entry binds nothing, and the recycled view is returned unchanged.
        if(phoneNumberItem != null) {
	        BBContactDetailHolder holder = null;
	        
	        if(row == null) {
	            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
	            row = inflater.inflate(R.layout.listitem_contact_detail, parent, false);
	            
	            holder = new BBContactDetailHolder(row);
	            row.setTag(holder);
	        }
	        else {
	            holder = (BBContactDetailHolder)row.getTag();
	        }
	        
	        // getTypeLabelResource maps an Android phone type constant to a string resource id,
	        // and setText(int) resolves that id to text.
	        holder.tvPhoneType.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(phoneNumberItem.phoneType));
	        holder.tvPhoneNo.setText(phoneNumberItem.phoneNo);
        }
        
        return row;
    }
    
    /**
     * Caches the two text views so a recycled row needs no further findViewById calls.
     */
    private class BBContactDetailHolder {
        public TextView    		tvPhoneType;
        public TextView    		tvPhoneNo;
        
        public BBContactDetailHolder(View view) {
        	tvPhoneType = (TextView)view.findViewById(R.id.tvPhoneType);
        	tvPhoneNo = (TextView)view.findViewById(R.id.tvPhoneNo);
        }
    }
}
