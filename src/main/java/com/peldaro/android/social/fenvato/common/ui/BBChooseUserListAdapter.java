/*
 * Binds BBUserItem entries to friend rows that show the user's profile image and, as the name
 * text, the user id. Rows are recycled through a BBFriendHolder stored in the tag. One placeholder
 * bitmap is decoded on first use and shared by every row while the image loads.
 */
package com.peldaro.android.social.fenvato.common.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBUtils;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.page.friends.BBFriendHolder;

import java.util.ArrayList;

public class BBChooseUserListAdapter extends ArrayAdapter<BBUserItem> {

	private Context mContext = null;
	private ArrayList<BBUserItem> mData = null;

	private Bitmap mProfileBitmap;

	public BBChooseUserListAdapter(Context context, int layoutResourceId,
								ArrayList<BBUserItem> data) {
		// Keeps its own reference to the list, so rows read the caller's list directly and reflect
		// changes made to it.
		super(context, layoutResourceId, data);

		mContext = context;
		mData = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		BBFriendHolder holder;

		final BBUserItem user = mData.get(position);

		if (row == null) {
			// The context must be an Activity, because its layout inflater is taken through a
			// cast.
			LayoutInflater inflater = ((Activity) mContext)
					.getLayoutInflater();
			row = inflater.inflate(R.layout.listitem_friend,
					parent, false);
			holder = new BBFriendHolder(row);
			row.setTag(holder);
		} else {
			holder = (BBFriendHolder) row.getTag();
		}

		// Decoded once, on the first getView call, then reused for all later rows.
		if (mProfileBitmap == null) {
			mProfileBitmap = BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.iv_small_profile);
		}
		BBUtils.getInstance(mContext).loadImage(holder.ivProfile,
				user.imageUrl, mProfileBitmap);
		// The user id is shown in the name field.
		holder.tvUserName.setText(user.userId);

		return row;
	}

	@Override
	public int getViewTypeCount() {
		// Every row uses the same layout, so any recycled view can serve any position.
		return 1;
	}

}
