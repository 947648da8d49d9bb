/*
 * Binds each recent-call entry to a list row that shows a profile photo, a name or number, and a
 * time. Rows are reused through a holder object stored in each row's tag, which saves repeated
 * view lookups. The adapter reads from the same list the caller passes in, so the caller's edits
 * appear after notifyDataSetChanged.
 */
package com.peldaro.android.social.fenvato.page.call;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.BBAppSetting;
import com.peldaro.android.social.fenvato.model.call.BBRecentItem;
import com.peldaro.android.ui.common.CircleImageView;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class BBCallRecentsAdapter extends ArrayAdapter<BBRecentItem> {
    private Context mContext;

    private ArrayList<BBRecentItem> mData = null;

    public BBCallRecentsAdapter(Context context, int layoutResourceId, ArrayList<BBRecentItem> data) {
        super(context, layoutResourceId, data);
        this.mContext = context;
        this.mData = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        BBRecentHolder holder = null;
        BBRecentItem item = mData.get(position);

        // A null item skips all binding and returns convertView unchanged, which may be null.
        if (item != null) {
            // A recycled row without a holder tag is inflated again rather than reused.
            if (row == null || row.getTag() == null) {
                // The context must be an Activity, because the cast fails for any other Context.
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                row = inflater.inflate(R.layout.listitem_call_recent, parent, false);
                holder = new BBRecentHolder(row);
                row.setTag(holder);
            } else {
                holder = (BBRecentHolder) row.getTag();
            }

            if (item.contactItem.photoUri != null) {
                // The photo stream is closed automatically; any failure to open or decode it falls
                // back to the empty-user icon.
                try (InputStream is = mContext.getContentResolver().openInputStream(item.contactItem.photoUri)) {
                    holder.ivProfile.setImageDrawable(Drawable.createFromStream(is, null));
                } catch (Exception e) {
                    holder.ivProfile.setImageResource(R.drawable.ic_empty_user);
                }
            } else {
                holder.ivProfile.setImageResource(R.drawable.ic_empty_user);
            }

            // A contactId of "-1" makes the row show the main phone number in place of a display
            // name.
            if(item.contactItem.contactId.equals("-1")){
                holder.tvUserName.setText(item.contactItem.getMainPhoneNo());
            }
            else {
                holder.tvUserName.setText(item.contactItem.displayName);
            }

            // Pattern "hh:mm a" pairs a 12-hour hour with the marker, so 14:05 prints as "02:05
            // PM". The marker follows the app's locale.
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", BBAppSetting.getInstance(mContext).getLocale());
            holder.tvTime.setText(sdf.format(item.dateTime));
        }

        return row;
    }

    private class BBRecentHolder {
        public CircleImageView ivProfile;
        public TextView tvUserName;
        public TextView tvTime;

        public BBRecentHolder(View v) {
            this.ivProfile = (CircleImageView) v.findViewById(R.id.ivProfile);
            this.tvUserName = (TextView) v.findViewById(R.id.tvUserName);
            this.tvTime = (TextView) v.findViewById(R.id.tvTime);
        }
    }
}
