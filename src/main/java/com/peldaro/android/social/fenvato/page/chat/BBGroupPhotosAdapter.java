/*
 * Backs an adapter view of group members built from BBUserItem entries, where entries whose userId
 * equals ITEM_ADD or ITEM_REMOVE are drawn as edit tiles and all others as member tiles.
 * getItemViewType sorts each entry into one of the two layouts, and getView inflates or recycles
 * the matching layout, keeping its child views in a holder stored as the view's tag. The
 * mShowRemove flag is read on every getView, so a change made through showRemove appears only once
 * the views are bound again. A tap on a member's remove button hands that member's userId to the
 * listener set through setListener.
 */
package com.peldaro.android.social.fenvato.page.chat;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBUtils;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.util.Utils;

import java.util.ArrayList;

import junit.framework.Assert;

public class BBGroupPhotosAdapter extends ArrayAdapter<BBUserItem> {
	/**
	 * Sentinel userId values that turn an entry into an edit tile; ITEM_ADD gets the invite
	 * background, and any other edit entry gets the remove background.
	 */
	public static final String ITEM_ADD = "item_add";
	public static final String ITEM_REMOVE = "item_remove";

	/**
	 * Values returned by getItemViewType; they must stay between 0 and getViewTypeCount() - 1.
	 */
	public static final int ITEM_VIEW_TYPE_USER = 0;
	public static final int ITEM_VIEW_TYPE_EDIT = 1;

	public interface BBGroupPhotosAdapterListener {
		void onRemoveUserFromGroup(String userId);
	}

	private class BBGroupPhotosViewHolder {
		public ImageView ivPhoto;
		public TextView tvName;
		public ImageButton ibRemove;
		public BBGroupPhotosViewHolder(View view) {
			ivPhoto = (ImageView) view.findViewById(R.id.ivPhoto);
			tvName = (TextView) view.findViewById(R.id.tvName);
			ibRemove = (ImageButton) view.findViewById(R.id.ibRemove);
		}
	}

	private class BBEditGroupViewHolder {
		ViewGroup vgEditGroup;

		public BBEditGroupViewHolder(View view) {
			vgEditGroup = (ViewGroup) view.findViewById(R.id.vgEditGroup);
		}
	}

	private BBGroupPhotosAdapterListener mListener;

	private boolean mShowRemove;

	/**
	 * One listener is shared by every member tile; it reads the BBUserItem tagged on the clicked
	 * button in getView, and does nothing while no adapter listener is set.
	 */
	private View.OnClickListener mIBRemoveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mListener != null) {
				BBUserItem userItem = (BBUserItem) v.getTag();
				mListener.onRemoveUserFromGroup(userItem.userId);
			}
		}
	};

	public BBGroupPhotosAdapter(Context context, int resource,
			ArrayList<BBUserItem> objects) {
		super(context, resource, objects);
	}

	public void setListener(BBGroupPhotosAdapterListener listener) {
		mListener = listener;
	}

	public void showRemove(boolean show) {
		mShowRemove = show;
	}

	public boolean isShowingRemove() {
		return mShowRemove;
	}

	@Override
	public int getItemViewType(int position) {
		BBUserItem userItem = getItem(position);
		if (userItem.userId.equals(ITEM_ADD)
				|| userItem.userId.equals(ITEM_REMOVE)) {
			return ITEM_VIEW_TYPE_EDIT;
		}
		return ITEM_VIEW_TYPE_USER;
	}

	@Override
	public int getViewTypeCount() {
		// Declaring two types makes the framework hand back only a recycled view of the same type,
		// which keeps the getTag cast to the matching holder valid.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BBUserItem userItem = getItem(position);
		Assert.assertTrue(userItem != null);
		View view = convertView;
		if (getItemViewType(position) == ITEM_VIEW_TYPE_EDIT) {
			BBEditGroupViewHolder vHolder;
			if (view == null) {
				view = View.inflate(getContext(), R.layout.view_edit_group, null);
				vHolder = new BBEditGroupViewHolder(view);
				view.setTag(vHolder);
			} else {
				vHolder = (BBEditGroupViewHolder) view.getTag();
			}
			vHolder.vgEditGroup
					.setBackgroundResource(userItem.userId.equals(ITEM_ADD) ? R.drawable.bg_invite_to_group_button
							: R.drawable.bg_remove_from_group_button);
			// In remove mode the edit tiles become INVISIBLE rather than GONE, so they still hold
			// their place in the layout.
			vHolder.vgEditGroup.setVisibility(mShowRemove ? View.INVISIBLE: View.VISIBLE);
		} else if (getItemViewType(position) == ITEM_VIEW_TYPE_USER) {
			BBGroupPhotosViewHolder vHolder;
			if (view == null) {
				view = View.inflate(getContext(), R.layout.view_group_photo, null);
				vHolder = new BBGroupPhotosViewHolder(view);
				view.setTag(vHolder);
			} else {
				vHolder = (BBGroupPhotosViewHolder) view.getTag();
			}
			// With no image URL, the placeholder is decoded from resources on each bind.
			if (!Utils.isNullOrEmpty(userItem.imageUrl)) {
				BBUtils.getInstance(getContext()).loadImage(vHolder.ivPhoto,
						userItem.imageUrl);
			} else {
				vHolder.ivPhoto.setImageBitmap(BitmapFactory.decodeResource(
						getContext().getResources(),
						R.drawable.ic_empty_user));
			}
			vHolder.tvName.setText(userItem.getFullName());
			// Remove buttons are GONE outside remove mode, so they take no space then.
			vHolder.ibRemove.setVisibility(!mShowRemove ? View.GONE : View.VISIBLE);
			// The tag is reset on every bind, because a recycled button would otherwise report the
			// user of the row it showed before.
			vHolder.ibRemove.setTag(userItem);
			vHolder.ibRemove.setOnClickListener(mIBRemoveClickListener);
		}

		return view;
	}
}
