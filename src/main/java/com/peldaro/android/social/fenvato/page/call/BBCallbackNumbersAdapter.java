/*
 * Turns each callback number into a list row showing its description and phone number. Recycled
 * rows are reused through a holder kept in each row's tag, so the views are looked up once per
 * inflated row.
 */
package com.peldaro.android.social.fenvato.page.call;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.model.azure.BBCallbackNumberItem;

import java.util.ArrayList;

public class BBCallbackNumbersAdapter extends ArrayAdapter<BBCallbackNumberItem> {

	/**
	 * Cast to Activity in getView to get its LayoutInflater, so the adapter must be built with an
	 * Activity context.
	 */
	private Context mContext;

	public BBCallbackNumbersAdapter(Context context, int layoutResourceId, ArrayList<BBCallbackNumberItem> data) {
		super(context, layoutResourceId, data);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		BBCallbackNumberHolder holder;

		BBCallbackNumberItem item = getItem(position);

		// A null item leaves the row unset and returns convertView as it was passed in.
		if (item != null) {
			if (row == null) {
				LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
				row = inflater.inflate(R.layout.listitem_callback_number, parent, false);

				// The holder keeps the two TextViews so that later reuses of this row skip
				// findViewById.
				holder = new BBCallbackNumberHolder(row);
				row.setTag(holder);

			} else {
				// A recycled row always came from the branch above, so its tag holds a
				// BBCallbackNumberHolder.
				holder = (BBCallbackNumberHolder) row.getTag();
			}

			// Content setup
			holder.tvDescription.setText(item.description);
			holder.tvPhoneNo.setText(item.phoneNumber);
		}

		return row;
	}

	private class BBCallbackNumberHolder {
		public TextView tvDescription, tvPhoneNo;

		public BBCallbackNumberHolder(View view) {
			tvDescription = (TextView) view.findViewById(R.id.tvDescription);
			tvPhoneNo = (TextView) view.findViewById(R.id.tvPhoneNo);
		}
	}
}
