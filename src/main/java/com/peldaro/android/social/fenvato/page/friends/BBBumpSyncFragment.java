/*
 * Runs a friend-pairing screen with two modes picked by mSyncType: a location bump (0) and an NFC
 * bump (1). In location mode a tap checks the network, the device and GPS, then uploads the cached
 * or freshly tracked coordinates into the user's profile. A shake then either starts a background
 * poller that waits for that upload to finish, or, once it has finished, queries users within
 * RADIUS and shows a chooser whose pick goes to the host activity. NFC mode only toggles flags,
 * sound and animation and tells the host, which reads the payload from getNdefMessage.
 * mWifiBumpState is shared by UI callbacks, web API callbacks and the poller thread, and stopping
 * a location session overwrites the uploaded coordinates with zeros.
 */
package com.peldaro.android.social.fenvato.page.friends;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvato.R;
import com.peldaro.android.audio.AudioUtility;
import com.peldaro.android.social.fenvato.BBApp;
import com.peldaro.android.social.fenvato.BBAppSetting;
import com.peldaro.android.social.fenvato.common.BBGPSTracker;
import com.peldaro.android.social.fenvato.common.BBGPSTracker.GPSTrackerListener;
import com.peldaro.android.social.fenvato.common.BBShakeDetector;
import com.peldaro.android.social.fenvato.common.BBShakeDetector.OnShakeListener;
import com.peldaro.android.social.fenvato.common.BBUtils;
import com.peldaro.android.social.fenvato.common.nfc.NfcUtils;
import com.peldaro.android.social.fenvato.common.ui.BBChooseUserFragment;
import com.peldaro.android.social.fenvato.common.ui.BBChooseUserFragment.OnChooseUserFragmentListener;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMAccount;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureProfileAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureAPICompleteListener;
import com.peldaro.android.util.NetworkUtils;
import com.peldaro.android.util.Utils;
import com.splunk.mint.Mint;

import java.nio.charset.Charset;
import java.util.ArrayList;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;
import org.ndeftools.Message;
import org.ndeftools.externaltype.GenericExternalTypeRecord;
import org.ndeftools.wellknown.TextRecord;

/**
 * The host activity is expected to implement BumpSyncFragmentListener, and NFC start additionally
 * casts it to BBAddFriendsActivity. Only one mode is active at a time: each start method clears
 * the other mode's flag, and each tab switch stops the other mode's session.
 */
public class BBBumpSyncFragment extends Fragment {

	private static final String TAG_BUMP_WIFI = "BumpSync_Wifi";
	private static final String TAG_BUMP_NFC = "BumpSync_Nfc";
	/**
	 * Search radius handed to getNearByUsers together with the cached coordinates; its unit is
	 * whatever that API expects.
	 */
	private static final int RADIUS = 10000;
	public static final String TAG_FRAGMENT_CHOOSEUSER = "chooseuserfragment";

	/**
	 * These codes are compared numerically in the GPS listener, so their order matters. A location
	 * session normally moves 101, 102, 103, 104, 105 and returns to 100 when stopped.
	 */
	private static final int STATUS_NONE = 100;
	private static final int STATUS_GETTING_LOCATION = 101;
	private static final int STATUS_UPLOADING_LOCATION = 102;
	private static final int STATUS_UPLOADED_LOCATION = 103;
	private static final int STATUS_FINDING_FRIEND = 104;
	private static final int STATUS_FOUND_FRIEND = 105;

	private FrameLayout mFLBump;
	private TextView mTVNfcTag, mTVWifi;
	private LinearLayout mLLBumpParent;
	private ImageView mIVStartBump;
	private BumpSyncFragmentListener mListener;

	/**
	 * Volatile because the upload callback writes it and the poller thread reads it every 300 ms
	 * without any other synchronisation.
	 */
	private volatile int mWifiBumpState = STATUS_NONE;
	private ProgressDialog mProgressDialog;

	private BBAzureProfileAPI mAddLocationAPI;
	/**
	 * True from the shake that starts the poller until the upload completes or the poller is
	 * stopped; it selects the active animation over the prepare animation while the state is 101
	 * or 102.
	 */
	private boolean mCheckingLocation = false;
	/**
	 * Loop condition of the poller; cleared to end the loop, either by the poller itself or by
	 * start/stopCheckingLocationThread.
	 */
	private volatile boolean mCheckingThreadRunning = true;
	private boolean mWifiBumpEnabled = false;
	private boolean mNfcBumpEnabled = false;
	private Thread mCheckUploadingLocThread;
	/**
	 * 0 selects the location bump and 1 the NFC bump; only the two tab listeners change it.
	 */
	private int mSyncType = 0;
	/**
	 * Passed as the exclusion list with every nearby-user query.
	 */
	private ArrayList<String> mExceptUserIds = new ArrayList<>();

	/**
	 * Given to the chooser through setTargetFragment; onActivityResult treats a result with this
	 * code as the chooser being dismissed.
	 */
	private static final int DIALOG_DISMISS_REQUEST_CODE = 200;

	private AnimatorSet mActiveWifiBumpAnimationSet;
	private AnimatorSet mPrepareBumpAnimationSet;

	/**
	 * Written into the NFC payload as card_id; when it is null an empty string is sent instead.
	 */
	private String mCardId;

	/**
	 * addNearbyUser receives the user picked in the chooser, while startBumping and stopBumping
	 * are called only when the NFC mode is toggled.
	 */
	public interface BumpSyncFragmentListener {
		void addNearbyUser(String userId, String personalCardId);

		void startBumping();

		void stopBumping();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initUI must run on this freshly inflated view before anything else touches the view
		// fields, since the animators and listeners are bound to them there.
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_bumpsync, container,
				false);
		initUI(rootView);
		return rootView;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			// If the host does not implement the interface the exception is only printed and
			// mListener stays null, which is why every use of it checks for null first.
			mListener = (BumpSyncFragmentListener) activity;
		} catch(ClassCastException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the cached coordinates on every resume; on first display this is a second
		// request after the one made in initUI.
		startGettingLocation();
	}

	@Override
	public void onDestroyView() {
		// Stops the shake detector that initUI creates for this view, and any location poller.
		BBShakeDetector.stop();
		stopCheckingLocationThread();
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// isAdded guards getActivity, which would be null once the fragment is detached.
		if(requestCode == DIALOG_DISMISS_REQUEST_CODE && isAdded()) {
			// remove the choose user dialog fragment from the FragmentManager
			FragmentActivity activity = getActivity();
			Fragment chooseUserFragment = activity.getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_CHOOSEUSER);
			if(chooseUserFragment != null) {
				activity.getSupportFragmentManager().beginTransaction().remove(chooseUserFragment).commitAllowingStateLoss();
			}
			RemoteLogger.d(TAG_BUMP_WIFI, "Choose User dialog dismissed");
			// Closing the chooser ends the whole location session, including clearing the uploaded
			// profile location, rather than returning to the shake-to-search state.
			stopWifiBumping();
		}
	}

	private void initUI(View view) {
		// Bump Start FrameLayout
		mFLBump = (FrameLayout) view.findViewById(R.id.flBump);
		mFLBump.setOnClickListener(mFLBumpClickListener);
		// NFC Tag
		mTVNfcTag = (TextView) view.findViewById(R.id.tvNFCTag);
		mTVNfcTag.setOnClickListener(mTVNfcTagClickcListener);
		// Wifi
		mTVWifi = (TextView) view.findViewById(R.id.tvWifi);
		mTVWifi.setOnClickListener(mTVWifiClickListener);
		// contents parent
		mLLBumpParent = (LinearLayout) view.findViewById(R.id.llPersonal);
		mIVStartBump = (ImageView) view.findViewById(R.id.ivStartBump);
		// Both animation sets target mLLBumpParent, so they must be built after it is found.
		initPrepareBumpAnimationSet();
		initActiveWifiBumpAnimation();
		// The detector created here is stopped in onDestroyView; shakes are only acted on while a
		// location session is enabled.
		BBShakeDetector.create(getActivity(), mShakeListener);
		startGettingLocation();
	}

	/**
	 * create the active bump animation. it is used while checking the location or finding friends.
	 */
	private void initActiveWifiBumpAnimation() {
		// zoomOut runs first and repeats indefinitely, reversing each cycle, so the view pulses
		// between 0.8 and 1.0 scale at 200 ms per half cycle until the set is cancelled.
		ObjectAnimator zoomIn = ObjectAnimator.ofPropertyValuesHolder(mLLBumpParent,
				PropertyValuesHolder.ofFloat("scaleX", 1f, .8f),
				PropertyValuesHolder.ofFloat("scaleY", 1f, .8f));
		final ObjectAnimator zoomOut = ObjectAnimator.ofPropertyValuesHolder(mLLBumpParent,
				PropertyValuesHolder.ofFloat("scaleX", .8f, 1.0f),
				PropertyValuesHolder.ofFloat("scaleY", .8f, 1.0f));

		zoomOut.setupEndValues();
		zoomOut.setRepeatMode(ValueAnimator.REVERSE);
		zoomOut.setRepeatCount(ValueAnimator.INFINITE);

		zoomIn.setDuration(200);
		zoomOut.setDuration(200);

		mActiveWifiBumpAnimationSet = new AnimatorSet();
		mActiveWifiBumpAnimationSet.play(zoomIn).after(zoomOut);

		mActiveWifiBumpAnimationSet.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// cancel on an AnimatorSet also ends it, so every cancel in updateBumpAnimation
				// lands here; seeking zoomIn to time 0 sets the view back to its start scale of
				// 1.0.
				zoomIn.setCurrentPlayTime(0);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
	}

	/**
	 * create the bumping animation. the bumping animation will be used when user is prepared to bump
	 */
	private void initPrepareBumpAnimationSet() {
		// Same structure as the active set but with 500 ms halves, giving a slower pulse that
		// marks the ready-to-shake states.
		ObjectAnimator zoomIn = ObjectAnimator.ofPropertyValuesHolder(mLLBumpParent,
				PropertyValuesHolder.ofFloat("scaleX", 1f, .8f),
				PropertyValuesHolder.ofFloat("scaleY", 1f, .8f));
		ObjectAnimator zoomOut = ObjectAnimator.ofPropertyValuesHolder(mLLBumpParent,
				PropertyValuesHolder.ofFloat("scaleX", .8f, 1.0f),
				PropertyValuesHolder.ofFloat("scaleY", .8f, 1.0f));

		zoomOut.setupEndValues();
		zoomOut.setRepeatMode(ValueAnimator.REVERSE);
		zoomOut.setRepeatCount(ValueAnimator.INFINITE);

		zoomIn.setDuration(500);
		zoomOut.setDuration(500);

		mPrepareBumpAnimationSet= new AnimatorSet();
		mPrepareBumpAnimationSet.play(zoomIn).after(zoomOut);

		mPrepareBumpAnimationSet.addListener(new AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Resets the view to scale 1.0 whenever the set is cancelled or ends, as in the
				// active set.
				zoomIn.setCurrentPlayTime(0);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
	}

	/**
	 * Each of the three checks that fails shows a dialog and returns with mWifiBumpEnabled still
	 * false, so the next tap tries again from scratch.
	 */
	private void startWifiBumping() {
		if(!NetworkUtils.isNetworkAvailable(getActivity())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.mycards_alert_title));
			builder.setMessage(getResources().getString(R.string.profile_network_error));
			// The button only closes the dialog; no state was changed before it appeared.
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		} else if(BBUtils.getInstance(getActivity()).isRestrictedPhoneForWifiBump()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.gps_permission_error));
			builder.setMessage(getResources().getString(R.string.bump_not_allowed));
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		} else {
			// Check GPS activated
			BBGPSTracker gpsTracker = BBGPSTracker.getInstance(getActivity());
			if(!gpsTracker.checkEnableGPS()) {
				gpsTracker.showSettingsAlert();
			} else {
				RemoteLogger.d(TAG_BUMP_WIFI, "Bump started");

				// Clearing the NFC flag keeps the two modes exclusive, since updateBumpAnimation
				// reads both flags.
				mNfcBumpEnabled = false;
				mWifiBumpEnabled = true;

				if(BBAppSetting.getInstance(getActivity()).getRewardRingtone())
					BBUtils.getInstance(getActivity()).playSound("heartbeat.mp3", true);

				// Check Cached location
				double lat = BBAppSetting.getInstance(getActivity()).getLatitude();
				double lng = BBAppSetting.getInstance(getActivity()).getLongitude();
				// A stored 0.0/0.0 pair means no location has been cached. For example, 0.0/0.0
				// leads to state 101 and a GPS request, while 37.5/0.0 goes straight to state 102
				// and an upload.
				if(lat == 0.0 && lng == 0.0) {
					RemoteLogger.d(TAG_BUMP_WIFI, "Found cached location: False");
					// The state must be set before the request, because the GPS listener only
					// uploads a fix that arrives while the state is 101.
					setWifiBumpState(STATUS_GETTING_LOCATION);
					gpsTracker.getLocation(mGPSTrackerListener);
				} else {
					RemoteLogger.d(TAG_BUMP_WIFI, "Found cached location: True");
					setWifiBumpState(STATUS_UPLOADING_LOCATION);
					// Because the state is already 102, a fix delivered later to the GPS listener,
					// for example from onResume, is cached but not uploaded again.
					addCurrentLocationInProfile(lat, lng);
				}
			}
		}
	}

	public void stopWifiBumping() {
		// The flag makes repeated calls harmless: the chooser-dismiss path, the tab switch and the
		// API failure paths can all reach here for the same session.
		if(mWifiBumpEnabled) {
			mWifiBumpEnabled = false;
			RemoteLogger.d(TAG_BUMP_WIFI, "Bump stopped");
			// When detached, only the flag is cleared; the poller, profile location, sound and GPS
			// are left as they were.
			if(isAdded()) {
				dismissChooseUserFragment();
				// This joins the poller on the calling thread, and since it does not interrupt,
				// the join can wait for the poller's current 300 ms sleep to finish.
				stopCheckingLocationThread();
				setWifiBumpState(STATUS_NONE);
				updateBumpAnimation();
				// Overwrites the profile's uploaded coordinates with 0/0; the cached coordinates
				// in the app settings are kept.
				removeCurrentLocationInProfile();
				// A failure to stop the sound or GPS is only logged, so the rest of the teardown
				// above still stands.
				try {
					AudioUtility.getInstance(getActivity()).stopSound();
					BBGPSTracker.getInstance(getActivity()).stopUsingGPS();
				} catch(Exception ex) {
					Mint.logException(ex);
				}
			}
		}
	}

	private void setWifiBumpState(final int state) {
		// Call sites shown run on the UI thread, which animation changes require; the poller
		// reaches this only through runOnUiThread.
		mWifiBumpState = state;
		updateBumpAnimation();
		RemoteLogger.i(TAG_BUMP_WIFI, String.format("Bump state changed: %d", mWifiBumpState));
	}

	private void updateBumpAnimation() {
		// Both sets are cancelled first so that at most one of them runs after the branches below.
		mActiveWifiBumpAnimationSet.cancel();
		mPrepareBumpAnimationSet.cancel();
		if(mSyncType == 0) {
			if(mWifiBumpEnabled) {
				// STATUS_NONE matches no case, so an enabled session in state 100 keeps both sets
				// cancelled and the current icon.
				switch(mWifiBumpState) {
					case STATUS_GETTING_LOCATION:
					case STATUS_UPLOADING_LOCATION:
						// In states 101 and 102 a shake has already happened when
						// mCheckingLocation is true, so the active pulse is shown; otherwise the
						// slower prepare pulse invites a shake.
						if(mCheckingLocation) {
							updateBumpImageView(R.drawable.ic_wifi_bump);
							mActiveWifiBumpAnimationSet.start();
							mPrepareBumpAnimationSet.cancel();
						} else {
							updateBumpImageView(R.drawable.ic_click);
							mActiveWifiBumpAnimationSet.cancel();
							mPrepareBumpAnimationSet.start();
						}
						break;
					case STATUS_UPLOADED_LOCATION:
						updateBumpImageView(R.drawable.ic_click);
						mActiveWifiBumpAnimationSet.cancel();
						mPrepareBumpAnimationSet.start();
						break;
					case STATUS_FINDING_FRIEND:
					case STATUS_FOUND_FRIEND:
						updateBumpImageView(R.drawable.ic_wifi_bump);
						mActiveWifiBumpAnimationSet.start();
						mPrepareBumpAnimationSet.cancel();
						break;

				}
			} else {
				updateBumpImageView(R.drawable.ic_unclick);
				mActiveWifiBumpAnimationSet.cancel();
				mPrepareBumpAnimationSet.cancel();
			}
		} else {
			// NFC mode has no substates: enabled always means the prepare pulse.
			if(mNfcBumpEnabled) {
				updateBumpImageView(R.drawable.ic_click);
				mActiveWifiBumpAnimationSet.cancel();
				mPrepareBumpAnimationSet.start();
			} else {
				updateBumpImageView(R.drawable.ic_unclick);
				mActiveWifiBumpAnimationSet.cancel();
				mPrepareBumpAnimationSet.cancel();
			}
		}
	}

	private void updateBumpImageView(final int imageResId) {
		mIVStartBump.setImageResource(imageResId);
	}

	private void showFriendListDialog(ArrayList<BBUserItem> friendlist) {
		if(isAdded()) {
			// commitAllowingStateLoss lets this run from an async API callback even after the
			// activity has saved its state, where commit would throw.
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			BBChooseUserFragment chooseUserFragment = new BBChooseUserFragment();
			chooseUserFragment.setUsers(friendlist);
			chooseUserFragment.setListener(mChooseUserFragmentListener);
			// Makes onActivityResult receive DIALOG_DISMISS_REQUEST_CODE from the chooser.
			chooseUserFragment.setTargetFragment(this,  DIALOG_DISMISS_REQUEST_CODE);	// this fragment calls the choose user fragment dialog
			ft.add(chooseUserFragment, TAG_FRAGMENT_CHOOSEUSER);
			ft.commitAllowingStateLoss();
		}
	}

	private void dismissChooseUserFragment() {
		// Requires an attached activity; stopWifiBumping only calls this after checking isAdded.
		final Fragment chooseUserFragment = getActivity().getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_CHOOSEUSER);
		if(chooseUserFragment != null) {
			// The fragment under this tag is always the BBChooseUserFragment added in
			// showFriendListDialog, so the cast relies on it being a DialogFragment.
			final DialogFragment df = (DialogFragment)chooseUserFragment;
			df.dismissAllowingStateLoss();
			getActivity().getSupportFragmentManager().beginTransaction().remove(chooseUserFragment).commitAllowingStateLoss();
		}
	}

	public void stopBumping() {
		// Routes to the stop method of the currently selected mode; each of them does nothing
		// unless its session is enabled.
		if(mSyncType == 0) {
			stopWifiBumping();
		} else {
			stopNfcBumping();
		}
	}

	public void startNfcBumping() {
		// The NFC-disabled dialog offers a button that opens the host's NFC settings; no flags
		// change on this path.
		if(!((BBAddFriendsActivity)getActivity()).isNfcEnabled()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.friends_nfc));
			builder.setMessage(getResources().getString(R.string.friends_error_nfcdisabled));
			builder.setPositiveButton(R.string.friends_setting, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((BBAddFriendsActivity)getActivity()).showNfcSetting();
				}
			});
			builder.show();
		} else {
			RemoteLogger.d(TAG_BUMP_NFC, "Bump started");

			mWifiBumpEnabled = false;
			mNfcBumpEnabled = true;
			updateBumpAnimation();

			if(BBAppSetting.getInstance(getActivity()).getRewardRingtone())
				BBUtils.getInstance(getActivity()).playSound("heartbeat.mp3", true);

			if(mListener != null)
				mListener.startBumping();
		}
	}

	public boolean isBumping() {
		// Reports only the NFC session; an active location session returns false here.
		return mNfcBumpEnabled;
	}

	public void stopNfcBumping() {
		if(mNfcBumpEnabled) {
			mNfcBumpEnabled = false;
			// The listener is told only while attached, so a detached stop clears the flag without
			// notifying the host.
			if(isAdded()) {
				updateBumpAnimation();
				AudioUtility.getInstance(getActivity()).stopSound();
				if(mListener != null)
					mListener.stopBumping();
			}
		}
	}

	public void setCardId(String cardId) {
		mCardId = cardId;
	}

	/**
	 * Produces two records: a text record holding JSON with card_id, friend_id, friend_acc_id and
	 * friend_member_code, then an external-type record. With mCardId null, the JSON starts
	 * {"card_id":"",...}.
	 */
	public NdefMessage getNdefMessage() {
		Message message = new Message();

		JSONObject msgObject=null;
		try {
			BBUserItem myItem = BBUserItem.getCurrUserItem();

			BBMLMAccount mlmAccount = myItem.getMLMMainAccount();
			// If MLMAccount is null, always means that there's fatal error on the application.
			Assert.assertTrue(mlmAccount != null);

			msgObject = new JSONObject();
			if(mCardId != null)
				msgObject.put("card_id", mCardId);
			else
				msgObject.put("card_id", "");

			msgObject.put("friend_id", myItem.userId);
			msgObject.put("friend_acc_id", mlmAccount.accCode);
			msgObject.put("friend_member_code", myItem.mlmMemberCode);
			String msg = msgObject.toString();
			message.add(new TextRecord(msg));
			// The external record's payload is the UTF-8 bytes of the literal "msg", under the
			// type "atype".
			message.add(new GenericExternalTypeRecord ("com.peldaro.android.social.fenvato", "atype", "msg".getBytes(Charset.forName("UTF-8"))));
		} catch (JSONException e) {
			e.printStackTrace();
			RemoteLogger.e(TAG_BUMP_NFC, String.format("Creating Ndef message error = %s", Log.getStackTraceString(e)));
		}
		// Converts the ndeftools record list into the platform NdefMessage that the NFC push
		// needs.
		return message.getNdefMessage();
	}

	private void startGettingLocation() {
		// Check GPS activate
		BBGPSTracker gpsTracker = BBGPSTracker.getInstance(getActivity());
		// With GPS off only the settings alert appears; on a phone restricted for location bump
		// nothing is requested.
		if(!gpsTracker.checkEnableGPS()) {
			gpsTracker.showSettingsAlert();
		} else if(!BBUtils.getInstance(getActivity()).isRestrictedPhoneForWifiBump()) {
			// The fix is delivered to mGPSTrackerListener, which caches it and uploads it only
			// during a session in state 101.
			gpsTracker.getLocation(mGPSTrackerListener);
		}
	}

	private void startCheckingLocationThread() {
		// A previous poller is stopped first: the flag ends its loop, interrupt cuts short its
		// sleep, and join waits for it, so only one poller ever runs.
		if(mCheckUploadingLocThread != null && mCheckUploadingLocThread.isAlive()) {
			mCheckingThreadRunning = false;
			try {
				mCheckUploadingLocThread.interrupt();
				mCheckUploadingLocThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		RemoteLogger.d(TAG_BUMP_WIFI, "Checking uploading location started");
		mCheckingThreadRunning = true;
		mCheckUploadingLocThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while(mCheckingThreadRunning) {
					// Waits for the upload callback, which sets state 103 directly. If the upload
					// finishes 450 ms after the shake, the poller notices on its next wake at
					// about 600 ms.
					if(mWifiBumpState == STATUS_UPLOADED_LOCATION) {
						mCheckingThreadRunning = false;
						// Self-interrupt makes the sleep below throw at once, so with the flag
						// cleared the loop exits without another 300 ms wait.
						mCheckUploadingLocThread.interrupt();
						mCheckingLocation = false;
						// Checked from the background thread so getActivity is not null when
						// posting; if detached, the loop just ends.
						if(isAdded()) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										// Dismissing a dialog whose window is already gone throws
										// IllegalArgumentException, which is ignored here.
										if(mProgressDialog != null && mProgressDialog.isShowing())
											mProgressDialog.dismiss();
									} catch(IllegalArgumentException e) {
									}
									RemoteLogger.d(TAG_BUMP_WIFI, "Checking uploading location stopped by completing uploading location");
									// Moving to 104 before the query keeps the shake listener from
									// starting a second search.
									setWifiBumpState(STATUS_FINDING_FRIEND);

									double lat = BBAppSetting.getInstance(getActivity()).getLatitude();
									double lng = BBAppSetting.getInstance(getActivity()).getLongitude();
									getNearbyFriends(lat, lng);
								}
							});
						}
					}
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
				}
			}
		});
		mCheckUploadingLocThread.start();
	}

	/**
	 * Unlike startCheckingLocationThread this does not interrupt, so join returns only after the
	 * current sleep ends; mCheckingLocation is reset even if no poller was running.
	 */
	private void stopCheckingLocationThread() {
		RemoteLogger.d(TAG_BUMP_WIFI, "Checking uploading location stopped manually");
		if(mCheckUploadingLocThread != null && mCheckUploadingLocThread.isAlive()) {
			mCheckingThreadRunning = false;
			try {
				mCheckUploadingLocThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mCheckingLocation = false;
	}

	private void removeCurrentLocationInProfile() {
		BBAzureProfileAPI api = new BBAzureProfileAPI(getActivity(), false);
		api.showProgress(false);
		// Mutates the shared current user item in place, so the zeroed coordinates are also what
		// later reads of getCurrUserItem see.
		BBUserItem myItem = BBUserItem.getCurrUserItem();
		myItem.latitude = 0;
		myItem.longitude = 0;
		// The result is only logged; nothing here retries on failure.
		api.updateProfile(myItem, new OnAzureAPICompleteListener() {
			@Override
			public void onFailed(BBAzureBaseWebAPI webapi) {
				RemoteLogger.e(TAG_BUMP_WIFI, String.format("Uploaded location removing: Failed : %s", webapi.errorMsg));
			}

			@Override
			public void onCompleted(BBAzureBaseWebAPI webapi) {
				RemoteLogger.d(TAG_BUMP_WIFI, "Uploaded location removing: Success");
			}

			@Override
			public void onCanceled(BBAzureBaseWebAPI webapi) {
				RemoteLogger.d(TAG_BUMP_WIFI, "Uploaded location removing: Canceled");
			}
		});
	}

	private void addCurrentLocationInProfile(final double lat, final double lng) {
		// This function can be called after this fragment has been detached from the activity
		if(!isAdded()) {
			RemoteLogger.w(getClass().getSimpleName(), getClass().getSimpleName() + " is not attached to the activity at addCurrentLocationInProfile calling");
		} else {
			RemoteLogger.d(TAG_BUMP_WIFI, "Uploading Location started");
			// Kept in a field so that cancelling the shake progress dialog can cancel this
			// particular request.
			mAddLocationAPI = new BBAzureProfileAPI(getActivity(), true);
			mAddLocationAPI.showProgress(false);
			BBUserItem myItem = BBUserItem.getCurrUserItem();
			myItem.latitude = lat;
			myItem.longitude = lng;
			mAddLocationAPI.updateProfile(myItem, new OnAzureAPICompleteListener() {
				@Override
				public void onFailed(BBAzureBaseWebAPI webapi) {
					if(isAdded()) {
						try {
							if(mProgressDialog != null && mProgressDialog.isShowing())
								mProgressDialog.dismiss();
						} catch(IllegalArgumentException e) {
						}
						// An empty error message falls back to the connection-timeout text.
						if(Utils.isNullOrEmpty(webapi.errorMsg)) {
							Toast.makeText(getActivity(), R.string.friends_connection_timeout, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getActivity(), webapi.errorMsg, Toast.LENGTH_LONG).show();
						}
						RemoteLogger.e(TAG_BUMP_WIFI, String.format("Uploading Location: Failed : %s", webapi.errorMsg));
						// Any failed upload ends the whole session, including the zeroing upload
						// in stopWifiBumping.
						stopWifiBumping();
					}
				}

				@Override
				public void onCompleted(BBAzureBaseWebAPI webapi) {
					// Writes fields only, with no isAdded check. The state is set directly, not
					// through setWifiBumpState, so the animation is not refreshed here: a running
					// poller picks up state 103, otherwise the next shake starts the search.
					mCheckingLocation = false;
					mWifiBumpState = STATUS_UPLOADED_LOCATION;
					RemoteLogger.d(TAG_BUMP_WIFI, "Uploading Location: Success");
					RemoteLogger.i(TAG_BUMP_WIFI, String.format("Bump state changed: %d", mWifiBumpState));
				}

				@Override
				public void onCanceled(BBAzureBaseWebAPI webapi) {
					if(isAdded()) {
						try {
							if(mProgressDialog != null && mProgressDialog.isShowing())
								mProgressDialog.dismiss();
						} catch(IllegalArgumentException e) {
						}
						RemoteLogger.d(TAG_BUMP_WIFI, "Uploading Location: Canceled");
						// A cancelled upload, for example from cancelling the shake progress
						// dialog, ends the session the same way a failure does.
						stopWifiBumping();
					}
				}
			});
		}
	}

	/**
	 * Both failure and cancel put the state back to 103, so another shake in the ready state
	 * retries the query without uploading again.
	 */
	private void getNearbyFriends(double lat, double lng) {
		if(isAdded()) {
			BBAzureProfileAPI api = new BBAzureProfileAPI(getActivity(), true);
			api.showProgress(true, getResources().getString(R.string.friends_checking_yourlocation), true);
			// The current user's id is passed along with the exclusion list for the server-side
			// query.
			api.getNearByUsers(lat, lng, RADIUS, BBUserItem.getCurrUserItem().userId, mExceptUserIds, new OnAzureAPICompleteListener() {
				@Override
				public void onFailed(BBAzureBaseWebAPI webapi) {
					if(isAdded()) {
						Utils.hideWaitingDlg();
						String msg = webapi.errorMsg;
						if(Utils.isNullOrEmpty(msg))
							msg = getString(R.string.friends_connection_timeout);
						Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
						RemoteLogger.e(TAG_BUMP_WIFI, "Getting nearby friends: Failed (" + msg + ")");
						// Bumping state is restored to just before calling this getNearbyfriends() function before falling out.
						setWifiBumpState(STATUS_UPLOADED_LOCATION);
					}
				}

				@Override
				public void onCompleted(BBAzureBaseWebAPI webapi) {
					if(isAdded()) {
						Utils.hideWaitingDlg();
						// A non-empty result moves to 105 and opens the chooser; an empty one
						// shows a toast and ends the session.
						if(api.resultUserItems.size() > 0) {
							if(BBAppSetting.getInstance(getActivity()).getRewardRingtone())
								BBUtils.getInstance(getActivity()).playSound("foundRecord.wav", false);
							setWifiBumpState(STATUS_FOUND_FRIEND);
							showFriendListDialog(api.resultUserItems);
						} else {
							Toast.makeText(getActivity(), R.string.friends_no_friend_nearby, Toast.LENGTH_LONG).show();
							stopWifiBumping();
						}
						RemoteLogger.d(TAG_BUMP_WIFI, "Getting nearby friends: Success");
					}
				}

				@Override
				public void onCanceled(BBAzureBaseWebAPI webapi) {
					if(isAdded()) {
						Utils.hideWaitingDlg();
						RemoteLogger.d(TAG_BUMP_WIFI, "Getting nearby friends: Canceled");
						setWifiBumpState(STATUS_UPLOADED_LOCATION);
					}
				}
			});
		}
	}

	private OnClickListener mFLBumpClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// A tap toggles the session of the selected mode, starting it when off and stopping it
			// when on.
			if(mSyncType == 0) {
				if(mWifiBumpEnabled) {
					stopWifiBumping();
				} else {
					startWifiBumping();
				}
			} else {
				if(mNfcBumpEnabled) {
					stopNfcBumping();
				} else {
					startNfcBumping();
				}
			}
		}
	};

	private OnClickListener mTVNfcTagClickcListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The mode switch is refused when NFC is not available, leaving the location mode
			// selected.
			if(!NfcUtils.isAvailableNfc(getActivity())) {
				Toast.makeText(getActivity(), getResources().getString(R.string.friends_nfc_disabled), Toast.LENGTH_LONG).show();
			} else {
				// Tapping the already selected tab does nothing, so a running NFC session is not
				// stopped.
				if(mSyncType != 1) {
					mSyncType = 1;
					// Switching modes ends any location session, which also clears its uploaded
					// profile location.
					stopWifiBumping();
					mTVNfcTag.setBackgroundResource(R.drawable.ic_slider);
					mTVWifi.setBackgroundResource(0);
				}
			}
		}
	};

	private OnClickListener mTVWifiClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Switching to location mode has no availability check; the checks happen when the
			// session starts.
			if(mSyncType != 0) {
				mSyncType = 0;
				stopNfcBumping();
				mTVNfcTag.setBackgroundResource(0);
				mTVWifi.setBackgroundResource(R.drawable.ic_slider);
			}
		}
	};

	private GPSTrackerListener mGPSTrackerListener = new GPSTrackerListener() {
		@Override
		public void locationUpdated(double lat, double lng, boolean reusingLastLocation) {
			// Cache latest location
			BBAppSetting.getInstance(BBApp.getInstance()).setLatitude(lat);
			BBAppSetting.getInstance(BBApp.getInstance()).setLongitude(lng);

			// If we have got current location, no need to keep location service running
			if(!reusingLastLocation)
				BBGPSTracker.getInstance(getActivity()).stopUsingGPS();
			// Only state 101 passes, since it is the single value that is not 100 and not above
			// 101; in 100 the fix is only cached, and in 102 or later it is ignored.
			if(mWifiBumpState != STATUS_NONE &&
					mWifiBumpState <= STATUS_GETTING_LOCATION && isAdded()) {
				setWifiBumpState(STATUS_UPLOADING_LOCATION);
				addCurrentLocationInProfile(lat, lng);
			}
		}
	};

	private OnShakeListener mShakeListener = new OnShakeListener() {
		@Override
		public void onShake() {
			// Shakes are ignored entirely outside an enabled location session, including during
			// NFC mode.
			if(mWifiBumpEnabled) {
				RemoteLogger.d(TAG_BUMP_WIFI, String.format("User shaked his phone and bump state is %d", mWifiBumpState));
				switch(mWifiBumpState) {
					case STATUS_GETTING_LOCATION:
					case STATUS_UPLOADING_LOCATION:
						// A second shake while the poller is already waiting does nothing.
						if(!mCheckingLocation) {
							// The dialog is cancellable, and the poller dismisses it once the
							// upload completes.
							mProgressDialog = Utils.showWaitingDlg(getActivity(),
									getResources().getString(R.string.friends_checking_yourlocation),
									true);
							mProgressDialog.setOnCancelListener(new OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									RemoteLogger.d(TAG_BUMP_WIFI, "ProgressDialog for Checking uploading location dimissed.");
									// when cancel occurs from user, cancel the API and stop whole functions
									if(mAddLocationAPI != null)
										mAddLocationAPI.cancel();
									if(isAdded())
										stopWifiBumping();
								}
							});

							RemoteLogger.i(TAG_BUMP_WIFI, String.format("Checking location is starting by shake in bump state %d", mWifiBumpState));

							// Set before updateBumpAnimation so that the active pulse is chosen
							// for states 101 and 102.
							mCheckingLocation = true;
							updateBumpAnimation();
							startCheckingLocationThread();
						}
						break;
					// In 103 the upload is already done, so the search starts directly without the
					// poller; states 104 and 105 ignore shakes.
					case STATUS_UPLOADED_LOCATION:
						RemoteLogger.d(TAG_BUMP_WIFI, "Getting nearby friends by shaking");
						setWifiBumpState(STATUS_FINDING_FRIEND);

						double lat = BBAppSetting.getInstance(getActivity()).getLatitude();
						double lng = BBAppSetting.getInstance(getActivity()).getLongitude();
						getNearbyFriends(lat, lng);
						break;
				}
			}
		}
	};

	private OnChooseUserFragmentListener mChooseUserFragmentListener = new OnChooseUserFragmentListener() {
		@Override
		public void addNearbyUser(String userId, String personalCardId) {
			// The pick is dropped when the host does not implement BumpSyncFragmentListener.
			if(mListener != null)
				mListener.addNearbyUser(userId, personalCardId);
		}
	};

}
