/*
 * Callback with a single no-argument notice that a sync has finished.
 */
package com.peldaro.android.social.fenvato.azure.database;

public interface OnDatabaseSyncListener {
    void onSynced();
}
