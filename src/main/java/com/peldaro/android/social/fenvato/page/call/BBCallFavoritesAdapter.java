/*
 * Turns each BBCallFavoriteItem in the list it is given into a row showing the favorite's name and
 * phone number. Rows are recycled: a new row is inflated only when the list view offers none, and
 * its text views are cached in a holder stored as the row's tag.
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
import com.peldaro.android.social.fenvato.model.azure.BBCallFavoriteItem;

import java.util.ArrayList;

public class BBCallFavoritesAdapter extends ArrayAdapter<BBCallFavoriteItem> {

    private Context mContext;

    public BBCallFavoritesAdapter(Context context, int layoutResourceId,
            ArrayList<BBCallFavoriteItem> data) {
        // The layout id is handed to ArrayAdapter, but getView never uses it because it always
        // inflates listitem_call_favorite.
        super(context, layoutResourceId, data);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        BBCallFavoriteItem item = getItem(position);
        BBFavoriteHolder holder = null;

        if (item != null) {
            if (row == null) {
                // The cast requires that the context passed to the constructor is an Activity,
                // otherwise a ClassCastException is thrown here.
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                row = inflater.inflate(R.layout.listitem_call_favorite, parent, false);

                holder = new BBFavoriteHolder(row);

                row.setTag(holder);
            } else {
                // Rows this adapter creates always carry a BBFavoriteHolder tag, so a recycled row
                // can skip findViewById.
                holder = (BBFavoriteHolder) row.getTag();
            }

            // Both fields are set on every call, so a recycled row never keeps the previous item's
            // name or number.
            holder.tvName.setText(item.name);
            holder.tvPhoneNo.setText(item.phoneNumber);
        }
        return row;
    }

    private class BBFavoriteHolder {

        public TextView tvName;
        public TextView tvPhoneNo;

        public BBFavoriteHolder(View row) {
            tvName = (TextView) row.findViewById(R.id.tvName);
            tvPhoneNo = (TextView) row.findViewById(R.id.tvPhoneNo);
        }
    }
}
