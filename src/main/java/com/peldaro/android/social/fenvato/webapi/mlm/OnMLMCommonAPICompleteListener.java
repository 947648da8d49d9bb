/*
 * Fixes the common completion listener to BBMLMBaseWebAPI and passes the Activity it is built with
 * to the parent constructor.
 */
package com.peldaro.android.social.fenvato.webapi.mlm;

import android.app.Activity;

import com.peldaro.android.social.fenvato.webapi.OnCommonAPICompleteListener;

public abstract class OnMLMCommonAPICompleteListener extends OnCommonAPICompleteListener<BBMLMBaseWebAPI> {

    public OnMLMCommonAPICompleteListener(Activity activity) {
        super(activity);
    }
}
