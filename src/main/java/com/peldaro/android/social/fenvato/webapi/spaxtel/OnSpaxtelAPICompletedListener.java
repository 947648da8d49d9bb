package com.peldaro.android.social.fenvato.webapi.spaxtel;

import com.peldaro.android.social.fenvato.webapi.OnAPICompletedListener;

/**
 * Fixes the API type to BBSpaxtelBaseWebAPI so Spaxtel callers need no type argument.
 */
public interface OnSpaxtelAPICompletedListener extends OnAPICompletedListener<BBSpaxtelBaseWebAPI> {

}
