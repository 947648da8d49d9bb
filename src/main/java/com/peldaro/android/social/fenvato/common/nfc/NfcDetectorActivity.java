package com.peldaro.android.social.fenvato.common.nfc;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;

import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;

/**
 * Base of the NFC screens. Tracks whether the device has NFC and whether it is switched on, and
 * while detecting (startDetecting .. stopDetecting) takes every tag or Beam seen while the screen
 * is in front (foreground dispatch) and hands its intent to nfcIntentDetected.
 */
public abstract class NfcDetectorActivity extends BBCommonActivity {

	protected NfcAdapter nfcAdapter;
	protected boolean nfcEnabled;
	protected boolean detecting;

	// True while foreground dispatch is registered; it must be given up in onPause.
	private boolean mDispatching;
	private boolean mResumed;
	private PendingIntent mNfcPendingIntent;

	private BroadcastReceiver mNfcStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
			if (state == NfcAdapter.STATE_ON || state == NfcAdapter.STATE_OFF) {
				setNfcState(state == NfcAdapter.STATE_ON);
			}
		}
	};

	// ==========================================//
	// Lifecycle //
	// ==========================================//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter == null) {
			onNfcFeatureNotFound();
			return;
		}
		nfcEnabled = nfcAdapter.isEnabled();

		// The tag intent comes back to this same instance through onNewIntent.
		Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mNfcPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);

		registerReceiver(mNfcStateReceiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
	}

	@Override
	protected void onResume() {
		super.onResume();
		mResumed = true;
		if (nfcAdapter != null) {
			// The setting may have been changed while this screen was away.
			setNfcState(nfcAdapter.isEnabled());
			if (detecting) {
				enableForeground();
			}
		}
	}

	@Override
	protected void onPause() {
		mResumed = false;
		disableForeground();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (nfcAdapter != null) {
			unregisterReceiver(mNfcStateReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String action = intent.getAction();
		if (detecting && (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))) {
			nfcIntentDetected(intent, action);
		}
	}

	// ==========================================//
	// Public Methods //
	// ==========================================//
	/**
	 * Starts taking tags and Beams while this screen is in front.
	 */
	public void startDetecting() {
		detecting = true;
		if (mResumed) {
			enableForeground();
		}
	}

	public void stopDetecting() {
		detecting = false;
		disableForeground();
	}

	/**
	 * Opens the system NFC settings, where the user can switch NFC on.
	 */
	public void startNfcSettingsActivity() {
		startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
	}

	// ==========================================//
	// Override These Methods //
	// ==========================================//
	protected abstract void nfcIntentDetected(Intent intent, String action);

	protected abstract void onNfcStateEnabled();

	protected abstract void onNfcStateDisabled();

	protected abstract void onNfcStateChange(boolean enabled);

	protected abstract void onNfcFeatureNotFound();

	// ==========================================//
	// State //
	// ==========================================//
	/**
	 * Reports a change of the NFC setting; the same state twice is reported once.
	 */
	protected void setNfcState(boolean enabled) {
		if (enabled == nfcEnabled) {
			return;
		}
		nfcEnabled = enabled;
		onNfcStateChange(enabled);
		if (enabled) {
			onNfcStateEnabled();
		} else {
			onNfcStateDisabled();
		}
	}

	// ==========================================//
	// Private Methods //
	// ==========================================//
	private void enableForeground() {
		if (nfcAdapter != null && !mDispatching) {
			// No filters: every tag and Beam comes to this screen.
			nfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, null, null);
			mDispatching = true;
		}
	}

	private void disableForeground() {
		if (mDispatching) {
			nfcAdapter.disableForegroundDispatch(this);
			mDispatching = false;
		}
	}
}
