/*
 * A small message view that a caller places in the centre of a container and later removes. Its
 * text comes from the constructor.
 */
package com.peldaro.android.social.fenvato.common.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvato.R;

/**
 * 알림 메시지를 화면 가운데에 보여주는 뷰이다.
 */

public class BBCallAlertView extends LinearLayout {

    private Context mContext;
    private String mMessage;

    private ViewGroup mView;
    private TextView mTVAlert;

    public BBCallAlertView(Context context, String message) {
        super(context);

        mContext = context;
        mMessage = message;

        // The inflated layout becomes this view's only child. A null message keeps the layout's
        // own text.
        mView = (ViewGroup) View.inflate(getContext(), R.layout.view_call_alert, null);
        addView(mView);

        initUI();
    }

    private void initUI() {
        mTVAlert = (TextView) mView.findViewById(R.id.tvAlert);

        if(mMessage != null) {
            mTVAlert.setText(mMessage);
        }
    }

    public void showIn(ViewGroup container) {
        // The centre rule takes effect when the container is a RelativeLayout. Calling showIn
        // twice without hideFrom throws, because the view already has a parent.
        RelativeLayout.LayoutParams lp  =   new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        container.addView(this, lp);
    }

    public void hideFrom(ViewGroup container) {
        container.removeView(this);
    }
}
