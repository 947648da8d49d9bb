/*
 * Callback pair that reports a send's success, or its failure with an error text.
 */
package com.peldaro.android.social.fenvato.model.signal;

public interface OnMessageListener {
    void onMessageSent(BBSignalMessage message);
    void onMessageFailed(BBSignalMessage message, String error);
}
