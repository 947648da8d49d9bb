/*
 * Shows a fixed grid of three attachment choices (images, camera, location), each drawn as a label
 * with its icon above it. Each constructor builds the item list first and then inflates the layout
 * and binds a private ArrayAdapter over that list to the GridView. Rows reuse views through a
 * holder stored in each row's tag. The grid is not given a click listener here.
 */
package com.peldaro.android.social.fenvato.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.model.chat.BBAdditionalItem;

import java.util.ArrayList;

public class BBChatAdditionalView extends FrameLayout {

	private GridView mGVAdditional;
	private BBChatAdditionalAdapter mAdditionalAdapter;
	private ArrayList<BBAdditionalItem> mItems = new ArrayList<BBAdditionalItem>();

	public BBChatAdditionalView(Context context) {
		super(context);
		// Items must be added before initUI builds the adapter over mItems, so the grid shows all
		// three without a notifyDataSetChanged call.
		initItems();
		initUI();
	}

	public BBChatAdditionalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initItems();
		initUI();
	}

	public BBChatAdditionalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initItems();
		initUI();
	}

	private void initItems() {
		mItems.add(new BBAdditionalItem(getContext().getString(R.string.images), R.drawable.bg_additional_image));
		mItems.add(new BBAdditionalItem(getContext().getString(R.string.camera), R.drawable.bg_additional_video));
		mItems.add(new BBAdditionalItem(getContext().getString(R.string.location), R.drawable.bg_additional_location));
	}

	private void initUI() {
		// Passing this as the root attaches the inflated layout to this FrameLayout and returns
		// this, so the lookup below searches the view itself.
		ViewGroup itemView = (ViewGroup) View.inflate(getContext(), R.layout.view_chat_additional, this);
		mGVAdditional = (GridView) itemView.findViewById(R.id.gvAdditional);

		// Resource 0 is passed because getView is overridden and never asks ArrayAdapter to
		// inflate a layout by id.
		mAdditionalAdapter = new BBChatAdditionalAdapter(getContext(), 0, mItems);
		mGVAdditional.setAdapter(mAdditionalAdapter);
	}

	private class BBChatAdditionalAdapter extends ArrayAdapter<BBAdditionalItem> {

		public BBChatAdditionalAdapter(Context context, int resource, ArrayList<BBAdditionalItem> objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			BBChatAdditionalViewHolder holder = null;
			// A new row is inflated only when there is no recycled view; the holder caches the
			// TextView lookup in the row's tag for later reuse.
			if (row == null) {
				row = View.inflate(getContext(), R.layout.view_chat_additional, null);
				holder = new BBChatAdditionalViewHolder(row);
				row.setTag(holder);
			} else {
				holder = (BBChatAdditionalViewHolder) row.getTag();
			}

			BBAdditionalItem item = getItem(position);
			if (item != null) {
				// Placing the icon in the top slot puts the drawable above the title text.
				holder.tvAdditional.setCompoundDrawablesWithIntrinsicBounds(0, item.resId, 0, 0);
				holder.tvAdditional.setText(item.title);
			}

			return row;
		}

	}

	/**
	 * Holds the row's TextView so recycled rows skip findViewById.
	 */
	private class BBChatAdditionalViewHolder {

		TextView tvAdditional;

		public BBChatAdditionalViewHolder(View view) {
			tvAdditional = (TextView) view.findViewById(R.id.tvAdditional);
		}
	}

}
