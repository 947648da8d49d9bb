/*
 * Holds the round profile image and user-name text, each found by id from one friend row view.
 */
package com.peldaro.android.social.fenvato.page.friends;

import android.view.View;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.ui.common.CircleImageView;

public class BBFriendHolder {
    public CircleImageView ivProfile;
    public TextView tvUserName;

    public BBFriendHolder(View itemView) {
        ivProfile = (CircleImageView) itemView.findViewById(R.id.ivProfile);
        tvUserName = (TextView) itemView.findViewById(R.id.tvUserName);
    }
}
