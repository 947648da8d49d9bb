/*
 * Holds the views of one friend-card row, found once by id from the row view: a round logo,
 * company and full-name texts, a more-info area and yes and no buttons.
 */
package com.peldaro.android.social.fenvato.page.friends;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.ui.common.CircleImageView;

public class BBFriendCardHolder {
    public CircleImageView ivCardLogo;
    public TextView tvCompanyName;
    public TextView tvFullName;
    public RelativeLayout rlViewMoreInfo;
    public Button btYes;
    public Button btNo;

    /**
     * A field is null if the given view has no child with the matching id.
     */
    public BBFriendCardHolder(View itemView) {
        ivCardLogo = (CircleImageView) itemView.findViewById(R.id.ivCardLogo);
        tvCompanyName = (TextView) itemView.findViewById(R.id.tvCompanyName);
        tvFullName = (TextView) itemView.findViewById(R.id.tvFullName);
        rlViewMoreInfo = (RelativeLayout) itemView.findViewById(R.id.rlViewMoreInfo);
        btYes = (Button) itemView.findViewById(R.id.btYes);
        btNo = (Button) itemView.findViewById(R.id.btNo);
    }
}
