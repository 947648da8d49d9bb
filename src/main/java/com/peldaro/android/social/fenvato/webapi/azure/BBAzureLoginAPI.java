/*
 * Signs a user in by loading the profile named by userName and comparing the MD5 of the password
 * with the stored hash. On success it registers the account with the app and refreshes cards,
 * friends, call info, call-service credentials and phone numbers. Callers set membCode,
 * subAccounts and mlmLoginCompleted before calling login, and a sync step writes a changed member
 * code, sub accounts or password hash back through updateProfile. resultUserItem holds the loaded
 * profile afterwards.
 */
package com.peldaro.android.social.fenvato.webapi.azure;

import android.content.Context;
import android.os.Looper;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.BBApp;
import com.peldaro.android.social.fenvato.common.BBConst;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.call.BBSpaxtelAccountItem;
import com.peldaro.android.social.fenvato.page.call.BBCallSetting;
import com.peldaro.android.social.fenvato.webapi.spaxtel.BBSpaxtelBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.spaxtel.BBSpaxtelGetUserCredentialsAPI;
import com.peldaro.android.social.fenvato.webapi.spaxtel.OnSpaxtelCommonAPICompleteListener;
import com.peldaro.android.util.Utils;
import com.splunk.mint.Mint;

public class BBAzureLoginAPI extends BBAzureBaseWebAPI {
	
	public BBUserItem resultUserItem ;
	
	public String membCode;
	public String subAccounts;
	public boolean mlmLoginCompleted = false;

	public BBAzureLoginAPI(Context context, boolean sync) {
		super(context, sync);
	}

	public boolean login(final String userName, final String password, OnAzureAPICompleteListener listener) {
		return call(new BBAzureWebAPIHandler() {
			@Override
			public boolean process() {
				try {
					BBAzureProfileAPI profileApi = new BBAzureProfileAPI(mContext, mSync);
					boolean result = profileApi.getProfile(userName , null);
					if(!result) {
						errorMsg = mContext.getResources().getString(R.string.not_registered);
					} else {
						resultUserItem = profileApi.resultUserItem;
						
						resultUserItem.password = password;
						BBUserItem.updateUserItem(mContext, resultUserItem, true);

						boolean isChanged = false;
						String md5 = Utils.md5(password);
						// When BBConst.LOGIN_WITHOUT_CORRECT_PASSWORD is true, any password
						// passes.
						if (resultUserItem.md5Password.equals(md5) || BBConst.LOGIN_WITHOUT_CORRECT_PASSWORD) {
							result = true;// if login time without correct password and api work well then we can make mark LOGIN as true
						} else {
							result = false;
						}

						if (!result) {
							errorMsg = mContext.getResources().getString(R.string.password_mismatched);
							// On a mismatch the stored hash is replaced and saved, but this call
							// still returns false, so a later login with the same password
							// matches.
							if (mlmLoginCompleted)// sync password from MLM login
							{
								resultUserItem.md5Password = md5;
								isChanged = true;
							}
						}

						// MLM fields are synced only when membCode is set. Empty values are only
						// logged to Mint, and updateProfile runs only if something changed.
						if (result || mlmLoginCompleted) {
							// update membCode and subAccounts from MLM
							if (membCode != null) {
								if (!Utils.equalsStringExceptNull(resultUserItem.mlmMemberCode, membCode)) {
									isChanged = true;
									resultUserItem.mlmMemberCode = membCode;
								}
								if (Utils.isNullOrEmpty(resultUserItem.getMLMJsonAccounts())) {
									Mint.logEvent("Azure mlm account field is null on login: user_id = " + userName);
								}
								if (Utils.isNullOrEmpty(subAccounts)) {
									Mint.logEvent("MLM api returned null mlm account: user_id = " + userName);
								}
								if (!Utils.equalsStringExceptNull(resultUserItem.getMLMJsonAccounts(), subAccounts)) {
									isChanged = true;
									resultUserItem.setMLMJsonAccounts(subAccounts);
								}
								if (isChanged) {
									// avoid updating password by using update profile api
									profileApi.updateProfile(resultUserItem, null);
								}
							}

							if (result) {
								BBApp.getInstance().onLoggedInAccount(resultUserItem);
								
								resultUserItem.password = password;
								loadUserInfo(resultUserItem);

								loadSpaxtelAccountInfo(resultUserItem.getAccCode(), resultUserItem);
							}
							return result;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				}
				// Reached for an unknown user, for a mismatch without mlmLoginCompleted, or after
				// an exception.
				return false;
			}
		}, listener);
	}

	private void loadUserInfo(BBUserItem userItem) {
		// refresh my cards without any cache
		userItem.refreshMyCards(mContext, mSync, true, null);
		// refresh friends from databases without any upgrade
		userItem.refreshFriends(mContext, mSync, true, null);
		// reload callInfo from db
		userItem.refreshCallInfo(mContext, mSync, true, null);
		// Friend cards are refreshed here only for asynchronous instances.
		if (!mSync) {
			userItem.refreshFriendCards(mContext, false, true, null);
		}
		// 데이터 구조 및 읽기 연결.
		// 내려받기관련 업무를 매 시작 시마다 새롭게 설정해준다. 즉 로그인시에 설정한다.
		userItem.enableSync();
	}
	
	private void loadSpaxtelAccountInfo(final String accCode, final BBUserItem userItem) {
		// Looper.prepare throws if the calling thread already has a Looper, so this must run on a
		// thread without one.
		Looper.prepare();
		
		// Credentials are fetched only for synchronous instances, while the two number lookups
		// below run in both modes. login passes resultUserItem.getAccCode() as accCode, so the
		// request and the stored key use the same code.
		if(mSync) {
			BBSpaxtelGetUserCredentialsAPI api = new BBSpaxtelGetUserCredentialsAPI(mContext, userItem.getAccCode(), 1);
			api.showProgress(false);
			api.exec(false, new OnSpaxtelCommonAPICompleteListener(mContext) {
				@Override
				public void onCompleted(BBSpaxtelBaseWebAPI webapi) {
					BBSpaxtelAccountItem item = ((BBSpaxtelGetUserCredentialsAPI) webapi).accountItem;
					// getInstance runs first so that default settings exist before mWhichDP is set
					// and the account is stored.
					BBCallSetting.getInstance(mContext);		// create default value.
					BBCallSetting.mWhichDP = 1;
					BBCallSetting.getInstance(mContext).addSpaxtelAccount(accCode, item);
				}
				@Override
				public void onFailed(BBSpaxtelBaseWebAPI webapi) {
					showLogs(webapi);
				}
			});
		}
		
		BBAzureCallAPI callApi = new BBAzureCallAPI(mContext, mSync);
		callApi.getCallbackNumbers(BBApp.getCurrentUserId(mContext), null);
		callApi.getFavoritePhoneNumbers(BBApp.getCurrentUserId(mContext), null);
	}
}
