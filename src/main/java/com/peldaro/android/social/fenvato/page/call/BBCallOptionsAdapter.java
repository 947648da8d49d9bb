/*
 * Renders each BBCallOptionItem as a row with an icon and a name. Each row's background depends on
 * its position so the list reads as one rounded block with distinct top and bottom rows. Rows are
 * recycled through a holder kept in the row tag.
 */
package com.peldaro.android.social.fenvato.page.call;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.model.call.BBCallOptionItem;

import java.util.ArrayList;

public class BBCallOptionsAdapter extends ArrayAdapter<BBCallOptionItem> {

    /**
     * The same list given to ArrayAdapter, kept so getView and the last-row check can read it
     * directly.
     */
    private ArrayList<BBCallOptionItem> mData = null;

    private Context mContext;

    public BBCallOptionsAdapter(Context context, int layoutResourceId,
            ArrayList<BBCallOptionItem> data) {
        super(context, layoutResourceId, data);
        mContext = context;
        mData = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        BBCallOptionItem item = mData.get(position);
        BBCallOptionHolder holder = null;

        if (item != null) {
            // A recycled row without a tag gets inflated again, so the cast in the else branch
            // only ever sees rows this adapter built.
            if (row == null || row.getTag() == null) {
                // The context from the constructor must be an Activity, or this cast throws
                // ClassCastException.
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                row = inflater.inflate(R.layout.listitem_call_option, parent, false);

                holder = new BBCallOptionHolder(row);
                row.setTag(holder);
            } else {
                holder = (BBCallOptionHolder) row.getTag();
            }

            holder.ivIcon.setImageResource(item.iconResId);
            holder.tvOptionName.setText(item.name);

            // The first row is checked before the last, so a single option gets the top
            // background. With three options, positions 0, 1 and 2 get the top, middle and bottom
            // backgrounds.
            if (position == 0) {
                row.setBackgroundResource(R.drawable.bg_dialog_call_options_top_item);
            } else if (position == mData.size() - 1) {
                row.setBackgroundResource(R.drawable.bg_dialog_call_options_bottom_item);
            } else {
                // The background is set on every call, so a recycled row never keeps the
                // background from its earlier position.
                row.setBackgroundResource(R.drawable.bg_dialog_call_options_item);
            }
        }
        return row;
    }

    private class BBCallOptionHolder {

        public ImageView ivIcon;
        public TextView tvOptionName;

        public BBCallOptionHolder(View row) {
            ivIcon = (ImageView) row.findViewById(R.id.ivIcon);
            tvOptionName = (TextView) row.findViewById(R.id.tvOptionName);
        }
    }
}
