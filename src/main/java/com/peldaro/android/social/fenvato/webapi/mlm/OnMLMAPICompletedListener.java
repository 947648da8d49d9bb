/*
 * Fixes the completion callback type to BBMLMBaseWebAPI for MLM calls.
 */
package com.peldaro.android.social.fenvato.webapi.mlm;

import com.peldaro.android.social.fenvato.webapi.OnAPICompletedListener;

public interface OnMLMAPICompletedListener extends OnAPICompletedListener<BBMLMBaseWebAPI> {

}
