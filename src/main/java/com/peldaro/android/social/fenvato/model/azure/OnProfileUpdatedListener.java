/*
 * Single-method callback that hands a BBUserItem to its implementer.
 */
package com.peldaro.android.social.fenvato.model.azure;

public interface OnProfileUpdatedListener {
    void onFriendsLoadedListener(BBUserItem currentUser);
}
