/*
 * Builds an alert dialog whose content view is a user profile card for the given user, showing the
 * name and, when the user has an image URL, a profile picture loaded in the background. The
 * constructor inflates the layout, fills it through initUI and then installs it as the dialog
 * view, so the fields must be set before initUI runs.
 */
package com.peldaro.android.social.fenvato.page.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBUtils;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.ui.common.CircleImageView;
import com.peldaro.android.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class BBAddFriendDialogBuilder extends AlertDialog.Builder {
	
	private Context mContext;
	private BBUserItem mUserItem;

	public BBAddFriendDialogBuilder(Context context, BBUserItem item) {
		super(context);
		mContext = context;
		mUserItem  = item;
		
		// The context is cast to Activity to get its inflater, so callers must pass an Activity;
		// any other Context throws a ClassCastException here.
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
	    
        // No parent is given because the dialog, not a view group, will host this layout once
        // setView attaches it.
        View userProfileLayout = inflater.inflate(R.layout.view_userprofile, (ViewGroup) null);
        initUI(userProfileLayout);
                
        setView(userProfileLayout);
	}
	
    private void initUI(View v) {
    	final CircleImageView ivProfile = (CircleImageView)v.findViewById(R.id.ivProfile);
    	// The image is requested only for a non-empty URL; otherwise the image view keeps whatever
    	// the layout defines.
    	if(!Utils.isNullOrEmpty(mUserItem.imageUrl)) {
    	    ImageLoader imageLoader = BBUtils.getImageLoader(mContext);
    	    imageLoader.loadImage(mUserItem.imageUrl, new ImageLoadingListener() {
    			@Override
    			public void onLoadingCancelled(String imageUri, View view) {
    								
    			}

    			@Override
    			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    				// The bitmap is applied only on success; cancel and failure leave the existing
    				// image untouched.
    				ivProfile.setImageBitmap(loadedImage);				
    			}

    			@Override
    			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    				
    			}

    			@Override
    			public void onLoadingStarted(String imageUri, View view) {
    				
    			}    			
    	    });     	    
    	}
    	
    	final TextView nameTextView = (TextView) v.findViewById(R.id.tvUserId); 
    	// Java string concatenation renders a null first or last name as the text null.
    	nameTextView.setText(mUserItem.firstName + " " + mUserItem.lastName);    		
    };
}
