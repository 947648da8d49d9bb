/*
 * An Android screen that quotes the per-call rate for an international call in one of two modes:
 * from the internet, or through a callback number that the user picks. initUI wires the views, and
 * refreshUI resets the fields and loads callback numbers, first from the cached current user and
 * then from the Azure call API. A context menu sets mCallType, and checkRates branches on it.
 * Internet mode makes one rate request for the destination. Callback mode chains two requests
 * (from, then to), adds the rates and scales the sum by 100 for display. The contact picker's
 * result fills the destination field.
 */
package com.peldaro.android.social.fenvato.page.call;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.phoneno.BBDialerFormattingTextWatcher;
import com.peldaro.android.social.fenvato.common.phoneno.BBPhoneNormalizer;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBCallbackNumberItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureCallAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureCommonAPICompleteListener;
import com.peldaro.android.social.fenvato.webapi.spaxtel.BBSpaxtelBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.spaxtel.BBSpaxtelCheckRateAPI;
import com.peldaro.android.social.fenvato.webapi.spaxtel.OnSpaxtelAPICompletedListener;
import com.peldaro.android.social.fenvato.webapi.spaxtel.OnSpaxtelCommonAPICompleteListener;
import com.peldaro.android.util.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;

import junit.framework.Assert;

public class BBCheckRatesActivity extends BBCommonActivity {

	/**
	 * Mode values stored in mCallType; checkRates only acts for these two values.
	 */
	private static final int CALL_FROM_INTERNET = 0;
	private static final int CALL_FROM_CHOOSECALLBACK = 1;
	
	private Button mBTDone;
	private Button mBTCheckRates;
	private TextView mTVCallingFrom;
	private EditText mETCallingTo;
	private ImageButton mBTSearch;
	private View mVParentContextMenu;
	
	/**
	 * Local copy of the current user's callback numbers; indexes from the chooser dialog are read
	 * against this list, so it must not be reordered between showing the dialog and handling the
	 * choice.
	 */
	private ArrayList<BBCallbackNumberItem> mCallbackNumberList = new ArrayList<BBCallbackNumberItem>();
	/**
	 * Changed only in onContextItemSelected; refreshUI resets the label but leaves this field
	 * alone.
	 */
	private int mCallType = CALL_FROM_INTERNET;

	private View.OnClickListener mBTDoneClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener mTVCallingFromClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The menu is registered on mVParentContextMenu, not on this label, so the label opens
			// it by naming that view.
			openContextMenu(mVParentContextMenu);
		}
	};
	
	private View.OnClickListener mBTSearchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent it = new Intent(BBCheckRatesActivity.this, BBCallContactsActivity.class);
			
			it.putExtra("extra_action", "just_back");
			// Request code 100 is the one onActivityResult handles to put the picked number into
			// the destination field.
			startActivityForResult(it, 100);
		}
	};
	
	private View.OnClickListener mBTCheckRatesClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// This holds either the internet-call label text or a chosen callback number; in
			// internet mode checkRates ignores it.
			String phoneNoFrom = mTVCallingFrom.getText().toString();
			String phoneNoTo = mETCallingTo.getText().toString();
			
			checkRates(phoneNoFrom, phoneNoTo);			
		}
	};
	
	/**
	 * The override only calls super, so formatting behaviour is entirely the base watcher's.
	 */
	private BBDialerFormattingTextWatcher mETCallingToTextWatcher = new BBDialerFormattingTextWatcher(BBCheckRatesActivity.this) {
		@Override
		public synchronized void afterTextChanged(Editable s) {
			super.afterTextChanged(s);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_check_rates);
	}
	
	@Override
	public boolean supportOffline() {
		return true;
	}
	
	@Override
	protected void initUI() {
		TextView title = (TextView)findViewById(R.id.tvTitle);

		title.setText(R.string.international_call_check_rates);
		
		mBTDone = (Button)findViewById(R.id.btDone);
		mBTDone.setOnClickListener(mBTDoneClickListener);
		mBTCheckRates = (Button)findViewById(R.id.btCheckRates);
		mBTCheckRates.setOnClickListener(mBTCheckRatesClickListener);
		
		mTVCallingFrom = (TextView)findViewById(R.id.tvCallingFrom);
		mTVCallingFrom.setOnClickListener(mTVCallingFromClickListener);
		
		mETCallingTo = (EditText)findViewById(R.id.etCallingTo);
		mETCallingTo.addTextChangedListener(mETCallingToTextWatcher);
		
		mBTSearch = (ImageButton)findViewById(R.id.btSearch);
		mBTSearch.setOnClickListener(mBTSearchClickListener);
		
		mVParentContextMenu = findViewById(R.id.vParentContextMenu);
		
		// refreshUI writes to mTVCallingFrom and mETCallingTo, so it must run after they are
		// looked up above.
		refreshUI();	
		
		// Registration is what lets openContextMenu in the label's click listener show this menu
		// via onCreateContextMenu.
		registerForContextMenu(mVParentContextMenu);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.spaxtel_select_calling_method);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_checkrates, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int resId = item.getItemId();
		
		if(resId == R.id.item_call_internet) {
			mCallType = CALL_FROM_INTERNET;
			mTVCallingFrom.setText(getResources().getString(R.string.spaxtel_internet_to_phone_call));
		} else if(resId == R.id.item_call_choose_callback) {
			// The mode switches before the emptiness check, so it stays in callback mode even when
			// only the warning dialog appears.
			mCallType = CALL_FROM_CHOOSECALLBACK;
			
			// The list can be empty just because the server fetch from getCallbackNumberList has
			// not returned yet; the dialog offers the add-callback screen.
			if(mCallbackNumberList.size() == 0) {
				new AlertDialog.Builder(BBCheckRatesActivity.this)
				.setTitle(R.string.spaxtel_warning)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.spaxtel_callback_empty)
				.setPositiveButton(R.string.spaxtel_settings, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent it = new Intent(BBCheckRatesActivity.this, BBAddCallbackActivity.class);
						startActivity(it);
					}
				})
				.setNegativeButton(R.string.dialog_cancel, null)
				.show();
			} else {
				BBChooseCallbackNumberDialog chooseCallbackDialog = new BBChooseCallbackNumberDialog(BBCheckRatesActivity.this, 
						new BBChooseCallbackNumberDialog.BBChooseCallbackNumberListener() {
							public void onChoose(int chosenIndex) {
								// chosenIndex is used directly as an index into
								// mCallbackNumberList.
								BBCallbackNumberItem callbackNumberItem = mCallbackNumberList.get(chosenIndex);
								mTVCallingFrom.setText(callbackNumberItem.phoneNumber);
							}
						});
				
				chooseCallbackDialog.show();
			}
		}
		
		// Every item is reported as handled, including ids not matched above.
		return true;
	}
	
	private void refreshUI() {		
		mTVCallingFrom.setText(
				getResources().getString(R.string.spaxtel_internet_to_phone_call));
		mETCallingTo.setText("");
		// Fills the list at once from cached data, then asks the server for a fresh copy that
		// replaces it when it arrives.
		refreshCallbackNumberList();
		getCallbackNumberList();
	}
	
	private void refreshCallbackNumberList() {
		// Clearing first keeps repeated calls from duplicating entries.
		mCallbackNumberList.clear();		
		final BBUserItem currentUserItem = BBUserItem.getCurrUserItem();
		// Requires a current user; a null user fails the assertion with junit's
		// AssertionFailedError.
		Assert.assertFalse(currentUserItem == null);
		
		mCallbackNumberList.addAll(currentUserItem.getCallInfo().getCallbackNumbers());
	}
	
	private void getCallbackNumberList() {
		final BBUserItem currentUserItem = BBUserItem.getCurrUserItem();
		Assert.assertFalse(currentUserItem == null);
		
		BBAzureCallAPI callApi = new BBAzureCallAPI(BBCheckRatesActivity.this, true);
		callApi.showProgress(false);
		callApi.getCallbackNumbers(currentUserItem.userId, 
				new OnAzureCommonAPICompleteListener(BBCheckRatesActivity.this) {
					@Override
					public void onCompleted(BBAzureBaseWebAPI webapi) {
						// Skips the update when isAlive() is false, after the request has outlived
						// the screen. The cached user's list is updated before
						// refreshCallbackNumberList, because that method reads from it.
						if(isAlive()) {
							RemoteLogger.v(TAG, "Get callback number list: Success");
							currentUserItem.getCallInfo().setCallbackNumbers(((BBAzureCallAPI)webapi).resultCallbackNumberItems);
							refreshCallbackNumberList();
						}
					}
				});
	}
	
	/**
	 * Validates the numbers for the current mode, converts them to E.164 form for the rate API,
	 * and keeps the normalized form for the message shown to the user.
	 */
	private void checkRates(final String phoneNoFrom, final String phoneNoTo) {
		BBPhoneNormalizer normalizer = BBPhoneNormalizer.getInstance(BBCheckRatesActivity.this);
		
		if(mCallType == CALL_FROM_INTERNET) {
			if(!normalizer.isPhoneNumberValid(phoneNoTo)) {
				Toast.makeText(this, R.string.spaxtel_invalid_phone_number, Toast.LENGTH_LONG).show();
			} else {
				final String normalizedPhoneNoTo = normalizer.normalize(phoneNoTo);
				String e164PhoneFormat = normalizer.getE164PhoneFormat(phoneNoTo);
				
				Assert.assertFalse(Utils.isNullOrEmpty(e164PhoneFormat));
				
				String email = BBCallUtils.getInstance(BBCheckRatesActivity.this).getCurrentSpaxtelEmail(2);
				
				Assert.assertFalse(Utils.isNullOrEmpty(email));		
				
				BBSpaxtelCheckRateAPI rateApi = new BBSpaxtelCheckRateAPI(BBCheckRatesActivity.this, email, e164PhoneFormat);
				rateApi.showProgress(true);
				// The tag is not read back in this branch's callbacks.
				rateApi.setTag(e164PhoneFormat);
				rateApi.exec(new OnSpaxtelAPICompletedListener() {
					@Override
					public void onFailed(BBSpaxtelBaseWebAPI webapi) {
						RemoteLogger.i("Got Rate For International Call", "Failed to check rate");
						Toast.makeText(BBCheckRatesActivity.this, getString(R.string.spaxtel_convert_dial_points), Toast.LENGTH_LONG).show();
					}
					
					@Override
					public void onCompleted(BBSpaxtelBaseWebAPI webapi) {
						
						double rate = ((BBSpaxtelCheckRateAPI)webapi).resultRate;
						// The API rate is scaled by 100 and shown with at most two decimals, e.g.
						// 0.0125 gives 1.25 and shows "1.25", and 0.02 gives 2 and shows "2".
						double totalRate = rate * 100;
						
						RemoteLogger.i("Got Rate for International Call", "total Rate = " + totalRate);
						
						DecimalFormat df = new DecimalFormat("0.##");
						
						String msg = String.format(getString(R.string.spaxtel_check_rate_internet_alert), 
								normalizedPhoneNoTo, df.format(totalRate));
						
						// The message is built first, but a dialog is shown only if the screen is
						// still alive.
						if(isAlive()) {
							new AlertDialog.Builder(BBCheckRatesActivity.this)
							.setTitle(R.string.spaxtel_information)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setMessage(msg)
							.setPositiveButton(android.R.string.ok, null)
							.show();
						}
					}
					
					@Override
					public void onCanceled(BBSpaxtelBaseWebAPI webapi) {
						RemoteLogger.i("Got Rate For International Call", "Canceled to check rate");
					}
				});
			}
		} else if (mCallType == CALL_FROM_CHOOSECALLBACK) {
			// Callback mode needs both numbers to be valid; if either fails, nothing is sent.
			if(!normalizer.isPhoneNumberValid(phoneNoFrom) || 
					!normalizer.isPhoneNumberValid(phoneNoTo)) {
				Toast.makeText(this, R.string.spaxtel_invalid_phone_number, Toast.LENGTH_LONG).show();
			} else {
				final String normalizedPhoneNoFrom = normalizer.normalize(phoneNoFrom);
				final String normalizedPhoneNoTo = normalizer.normalize(phoneNoTo);
				
				String e164PhoneNoFrom = normalizer.getE164PhoneFormat(phoneNoFrom);
				String e164PhoneNoTo = normalizer.getE164PhoneFormat(phoneNoTo);
				
				Assert.assertFalse(Utils.isNullOrEmpty(e164PhoneNoFrom));
				Assert.assertFalse(Utils.isNullOrEmpty(e164PhoneNoTo));
				
				final String email = BBCallUtils.getInstance(BBCheckRatesActivity.this).getCurrentSpaxtelEmail(2);
				
				Assert.assertFalse(Utils.isNullOrEmpty(email));
				
				
				//1. get spaxtel some number call rate (out)
				BBSpaxtelCheckRateAPI rateApi = new BBSpaxtelCheckRateAPI(BBCheckRatesActivity.this, email, e164PhoneNoFrom);
				rateApi.showProgress(true);
				// The destination travels on the first request's tag, so the first callback can
				// start the second request with it.
				rateApi.setTag(e164PhoneNoTo);
				rateApi.exec(new OnSpaxtelAPICompletedListener() {
					@Override
					public void onFailed(BBSpaxtelBaseWebAPI webapi) {
						RemoteLogger.i("Got Rate For ChooseCallback", "Failed to check rate");
						Toast.makeText(BBCheckRatesActivity.this, 
								getString(R.string.spaxtel_convert_dial_points), Toast.LENGTH_LONG).show();
					}
					
					@Override
					public void onCompleted(BBSpaxtelBaseWebAPI webapi) {						
						double fromRate = ((BBSpaxtelCheckRateAPI)webapi).resultRate;		
						// Shadows the outer e164PhoneNoTo with the same value, read back from the
						// tag.
						String e164PhoneNoTo = (String) webapi.getTag();
												
						//2. get spaxtel some number call rate (in)
						BBSpaxtelCheckRateAPI rateApi2 = new BBSpaxtelCheckRateAPI(BBCheckRatesActivity.this, email, e164PhoneNoTo);
						// The first rate rides on the second request's tag as a boxed Double and
						// is unboxed in its callback.
						rateApi2.setTag(fromRate);
						rateApi2.showProgress(true);
						// Only onCompleted is overridden here, unlike the first request's
						// listener.
						rateApi2.exec(new OnSpaxtelCommonAPICompleteListener(BBCheckRatesActivity.this) {
							@Override
							public void onCompleted(BBSpaxtelBaseWebAPI webapi) {
								double toRate = ((BBSpaxtelCheckRateAPI)webapi).resultRate;		
								double fromRate = (Double) webapi.getTag();
								
								RemoteLogger.i("Got Rate For ChooseCallback", "fromRate = " + fromRate + ", toRate = " + toRate);
								
								// The two legs are added before scaling, e.g. fromRate 0.01 and
								// toRate 0.015 give 0.025 × 100 = 2.5, shown as "2.5".
								double totalRate = (toRate + fromRate) * 100;
																
								DecimalFormat df = new DecimalFormat("0.##");
								
								String msg = String.format(getString(R.string.spaxtel_check_rate_callback_alert),
										normalizedPhoneNoFrom, normalizedPhoneNoTo, df.format(totalRate));
								
								if(isAlive()) {
									new AlertDialog.Builder(BBCheckRatesActivity.this)
									.setTitle(R.string.spaxtel_information)
									.setIcon(android.R.drawable.ic_dialog_info)
									.setMessage(msg)
									.setPositiveButton(android.R.string.ok, null)
									.show();
								}
							}
						});
					}
					
					@Override
					public void onCanceled(BBSpaxtelBaseWebAPI webapi) {
						RemoteLogger.i("Got Rate For ChooseCallback", "Canceled to check rate");
					}
				});
			}		
		}
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 100:
			// Any result other than RESULT_CANCELED is treated as a pick and must carry
			// extra_phone_no.
			if(resultCode != RESULT_CANCELED) {
				String phoneNo = data.getStringExtra("extra_phone_no");
				phoneNo = BBPhoneNormalizer.getInstance(BBCheckRatesActivity.this).normalize(phoneNo);
				mETCallingTo.setText(phoneNo);
				// Puts the cursor at the end of the normalized number just set.
				mETCallingTo.setSelection(phoneNo.length());			
			}
			break;
		default:
			// Other request codes go to the base activity.
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}	
}
