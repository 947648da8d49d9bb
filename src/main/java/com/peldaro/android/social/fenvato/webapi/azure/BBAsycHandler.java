/*
 * Contract for work run with a context, two boolean flags and a completion listener, returning a
 * boolean.
 */
package com.peldaro.android.social.fenvato.webapi.azure;

import android.content.Context;

public interface BBAsycHandler {
    boolean process(Context context, boolean force, boolean background, OnAzureAPICompleteListener listener);
}
