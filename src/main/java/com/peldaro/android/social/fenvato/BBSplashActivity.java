/*
 * Shows the splash screen for one second and then routes the user. When the one-second timer ends,
 * the server version is fetched and compared with the local version, which leads either to an
 * upgrade dialog or to login(). login() signs in with the stored credentials and opens the home
 * screen, or else sends the user to login, signup or language selection. Launch extras for the
 * first home screen and a pending conversation are kept in fields and passed on to the home
 * screen.
 */
package com.peldaro.android.social.fenvato;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Toast;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.azure.BBVersionItem;
import com.peldaro.android.social.fenvato.page.home.BBHomeActivity;
import com.peldaro.android.social.fenvato.page.signup.BBLoginActivity;
import com.peldaro.android.social.fenvato.page.signup.BBLoginSignupActivity;
import com.peldaro.android.social.fenvato.page.signup.BBSelectPreferedLanguageActivity;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureLoginAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureVersionAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureAPICompleteListener;
import com.peldaro.android.util.Utils;

public class BBSplashActivity extends BBCommonActivity {
	
	protected void onCreate(Bundle savedInstanceState) {
		// App initialization runs before the base activity's onCreate.
		BBApp.getInstance().initApp();
		
		super.onCreate(savedInstanceState);
		handleIntent();
		
		setContentView(R.layout.activity_splash);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent is needed so that handleIntent, which reads getIntent(), sees the new extras
		// rather than the launch intent.
		setIntent(intent);
		
		handleIntent();
	}
	
	@Override
	public boolean supportOffline() {
		return true;
	}
	
	@Override
	public boolean shouldbeAppAlive() {
		return false;
	}
	
	@Override
	public boolean shouldbePassedLogin() {
		return false;
	}
	
	@Override
	protected void initUI() {
		// One second in total, with one tick per second; only onFinish does any work.
		mCounter = new MyCount(1000, 1000);
		mCounter.start();
	}
	
	private void handleIntent() {
		Bundle extras = getIntent().getExtras();
		
		// With no extras the fields keep their earlier values. A missing key falls back to -1 or
		// "".
		if (extras != null) {
			mFirstScreenId = extras.getInt("first_home_screen", -1);
			mPendingConversationId = extras.getString("conversation_id", "");
		}
	}
	
	final class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			
		}
		
		@Override
		public void onFinish() {
			// Each callback below acts only while mLiveOn is set.
			final BBAzureVersionAPI versionApi = new BBAzureVersionAPI(BBSplashActivity.this, true);
			versionApi.getVersion(new OnAzureAPICompleteListener() {
				@Override
				public void onFailed(BBAzureBaseWebAPI webapi) {
					if (mLiveOn) {
						login();
					}
				}
				
				@Override
				public void onCompleted(BBAzureBaseWebAPI webapi) {
					if (mLiveOn) {
						BBVersionItem remoteVersion = versionApi.resultVersionItem;
						BBVersionItem localVersion = BBVersionItem.getLocalAzureVersion(BBSplashActivity.this);
						
						if (remoteVersion != null && localVersion != null) {
							// Example: a remote latest of 12 against a local 11 is newer. If the
							// remote minimum is 10, then 10 <= 11 and the upgrade is only
							// recommended. If the remote minimum is 12, the upgrade is forced. An
							// equal or lower remote code, or a missing version item, goes to
							// login().
							if (remoteVersion.androidLatestVersionCode > localVersion.androidLatestVersionCode) {
								if (remoteVersion.androidMinRequiredVersionCode <= localVersion.androidLatestVersionCode) {
									showRecommendUpgradeDialog();
								} else {
									showForcelyRequestUpgradeDialog();
								}
							} else {
								login();
							}
						} else {
							login();
						}
					}
				}
				
				@Override
				public void onCanceled(BBAzureBaseWebAPI webapi) {
					// A cancelled version check is handled like a failure, so the app still goes
					// on to login().
					onFailed(webapi);
				}
			});
		}
		
		/**
		 * Only a stored name and password, both non-empty, trigger a server login. Otherwise the
		 * next screen depends on whether a preferred language has been chosen.
		 */
		private void login() {
			String username = BBUserItem.getCurrentUserName(BBSplashActivity.this);
			String password = BBUserItem.getCurrentUserPassword(BBSplashActivity.this);
			
			if (!Utils.isNullOrEmpty(username) && !Utils.isNullOrEmpty(password)) {
				final BBAzureLoginAPI api = new BBAzureLoginAPI(BBSplashActivity.this, false);
				api.login(username, password, new OnAzureAPICompleteListener() {
					@Override
					public void onCompleted(BBAzureBaseWebAPI webapi) {
						if (mLiveOn) {
							Intent myIntent = new Intent(BBSplashActivity.this, BBHomeActivity.class);
							myIntent.putExtra("first_home_screen", mFirstScreenId);
							myIntent.putExtra("conversation_id", mPendingConversationId);
							// NEW_TASK with CLEAR_TASK starts home as the root of a fresh task and
							// removes the earlier activities.
							myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							
							startActivity(myIntent);
							
							finishWithoutAnimation();
						}
					}
					
					@Override
					public void onFailed(BBAzureBaseWebAPI webapi) {
						// The app goes back to the login screen only when the failure carries a
						// non-empty message. That message is shown as a toast first.
						if (mLiveOn && !Utils.isNullOrEmpty(webapi.errorMsg)) {
							Toast.makeText(BBSplashActivity.this, webapi.errorMsg, Toast.LENGTH_LONG).show();
							
							Intent myIntent = new Intent(BBSplashActivity.this, BBLoginActivity.class);
							myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(myIntent);
							
							finishWithoutAnimation();
						}
					}
					
					@Override
					public void onCanceled(BBAzureBaseWebAPI webapi) {}
				});
			} else {
				if (BBAppSetting.getInstance(BBSplashActivity.this).checkPreferLangSelected()) {
					Intent myIntent = new Intent(BBSplashActivity.this, BBLoginSignupActivity.class);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					
					startActivity(myIntent);
					
					finishWithoutAnimation();
				} else {
					Intent myIntent = new Intent(BBSplashActivity.this, BBSelectPreferedLanguageActivity.class);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					
					startActivity(myIntent);
					
					finishWithoutAnimation();
				}
			}
		}
	}
	
	@Override
	protected void onUpgradeDialogCanceled() {
		// Depends on mCounter having been created by initUI.
		mCounter.login();
	}
	
	private int mFirstScreenId = -1;
	private String mPendingConversationId = "";
	
	private MyCount mCounter;
}
