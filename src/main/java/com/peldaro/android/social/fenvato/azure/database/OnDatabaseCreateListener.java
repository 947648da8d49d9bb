/*
 * Callback that receives the BBAzureDatabase once its creation is reported.
 */
package com.peldaro.android.social.fenvato.azure.database;

public interface OnDatabaseCreateListener {
    void onDatabaseCreated(BBAzureDatabase database);
}
