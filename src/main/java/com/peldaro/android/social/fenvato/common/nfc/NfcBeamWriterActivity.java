package com.peldaro.android.social.fenvato.common.nfc;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import com.peldaro.android.social.fenvato.logger.RemoteLogger;

/**
 * Sends a message to a phone held against this one (Android Beam) and reads the messages such a
 * phone sends back. While pushing, createNdefMessage is asked for the message at each touch; the
 * end of a push is reported on the main thread through onNdefPushCompleteMessage. Messages that
 * arrive while detecting are parsed with ndef-tools and handed to readNdefMessage.
 * Android Beam was taken out of Android 14 and later: there a push never happens.
 */
public abstract class NfcBeamWriterActivity extends NfcDetectorActivity implements
		NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback {

	private static final int MESSAGE_SENT = 1;

	protected boolean pushing;
	protected boolean nfcPushEnabled;

	// The push-complete callback comes on a binder thread; the subclass hears of it on the main one.
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_SENT) {
				onNdefPushCompleteMessage();
			}
		}
	};

	// ==========================================//
	// Public Methods //
	// ==========================================//
	/**
	 * Offers this screen's message to a phone that touches this one.
	 */
	public void startPushing() {
		if (nfcAdapter == null) {
			return;
		}
		nfcAdapter.setNdefPushMessageCallback(this, this);
		nfcAdapter.setOnNdefPushCompleteCallback(this, this);
		pushing = true;
		setNfcPushState(nfcEnabled);
	}

	public void stopPushing() {
		if (nfcAdapter == null) {
			return;
		}
		nfcAdapter.setNdefPushMessageCallback(null, this);
		nfcAdapter.setOnNdefPushCompleteCallback(null, this);
		pushing = false;
		setNfcPushState(false);
	}

	@Override
	public void onNdefPushComplete(NfcEvent event) {
		mHandler.sendEmptyMessage(MESSAGE_SENT);
	}

	// ==========================================//
	// Override These Methods //
	// ==========================================//
	protected abstract void onNfcPushStateEnabled();

	protected abstract void onNfcPushStateDisabled();

	protected abstract void onNfcPushStateChange(boolean enabled);

	/**
	 * The message was handed to the other phone.
	 */
	protected abstract void onNdefPushCompleteMessage();

	/**
	 * A message with at least one record arrived.
	 */
	protected abstract void readNdefMessage(org.ndeftools.Message message);

	/**
	 * A message without records arrived.
	 */
	protected abstract void readEmptyNdefMessage();

	/**
	 * A tag or message that is not NDEF, or whose records cannot be parsed, arrived.
	 */
	protected abstract void readNonNdefMessage();

	// ==========================================//
	// Detection //
	// ==========================================//
	@Override
	protected void nfcIntentDetected(Intent intent, String action) {
		Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (messages == null) {
			readNonNdefMessage();
			return;
		}
		org.ndeftools.Message message;
		try {
			// All the NDEF messages of the intent, their records in order.
			message = new org.ndeftools.Message(messages);
		} catch (FormatException e) {
			RemoteLogger.e(TAG, "Cannot parse NDEF message: " + e.getMessage());
			readNonNdefMessage();
			return;
		}
		if (message.isEmpty()) {
			readEmptyNdefMessage();
		} else {
			readNdefMessage(message);
		}
	}

	/**
	 * NFC switched on or off: a running push can only send while it is on.
	 */
	@Override
	protected void setNfcState(boolean enabled) {
		super.setNfcState(enabled);
		if (pushing) {
			setNfcPushState(enabled);
		}
	}

	// ==========================================//
	// Private Methods //
	// ==========================================//
	/**
	 * The push state is on while this screen offers its message and NFC is on; each change is
	 * reported once.
	 */
	private void setNfcPushState(boolean enabled) {
		if (enabled == nfcPushEnabled) {
			return;
		}
		nfcPushEnabled = enabled;
		onNfcPushStateChange(enabled);
		if (enabled) {
			onNfcPushStateEnabled();
		} else {
			onNfcPushStateDisabled();
		}
	}
}
