/*
 * Sends a text message to a fixed number and shows toasts as the system reports the send result
 * and the delivery report. Every call registers both receivers on the application context before
 * sending. Each receiver unregisters itself after handling its broadcast. The sent receiver also
 * unregisters the delivery receiver when sending failed.
 */
package com.peldaro.android.social.fenvato.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.fenvato.R;

public class BBSMSManager {
	private Context mContext;
	private static BBSMSManager instance;
	private	static final String SMS_SENT = "sms_sent";
	private	static final String SMS_DELIVERED = "sms_delivered";
	private SmsSentReceiver mSMSSentReceiver;
	private SmsDeliveredReceiver mSMSDeliveredReceiver;	
	
	/**
	 * Always keeps the application context, so the receivers and toasts do not depend on the
	 * lifetime of the calling component.
	 */
	public static BBSMSManager getInstance(Context context) {
		if ( instance == null ) {
			instance = new BBSMSManager(context.getApplicationContext());
		}
			
		instance.setContext(context.getApplicationContext());			
		return instance;
	}
	
	private BBSMSManager(Context context) {
		this.mContext = context;
		
		this.mSMSSentReceiver = new SmsSentReceiver();
		this.mSMSDeliveredReceiver = new SmsDeliveredReceiver();
	}
	
	public void setContext(Context context) {
		this.mContext = context;
	}
	
	/**
	 * The system broadcasts the sent intent after the send attempt, with its result code, and the
	 * delivered intent when a delivery report arrives. Both receivers must be registered before
	 * sending so neither broadcast is missed.
	 */
	public void sendSMS(String content) {
		this.mContext.registerReceiver(mSMSSentReceiver, new IntentFilter(SMS_SENT));
		this.mContext.registerReceiver(mSMSDeliveredReceiver, new IntentFilter(SMS_DELIVERED));
		
		PendingIntent sentPI = PendingIntent.getBroadcast(this.mContext, 0, new Intent(
		        SMS_SENT), 0);

		PendingIntent deliveredPI = PendingIntent.getBroadcast(this.mContext, 0,
		        new Intent(SMS_DELIVERED), 0);

		SmsManager.getDefault().sendTextMessage("+15555550123", null, content, sentPI,
		        deliveredPI);
	}
	
	private final class SmsSentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Checks the action because this receiver is matched by the sent filter.
			if ( intent.getAction().equals(SMS_SENT) ) {
				 switch (getResultCode()) {
		            case Activity.RESULT_OK:
		            	Toast.makeText(mContext, mContext.getString(R.string.sms_sent), Toast.LENGTH_SHORT).show();
		            	break;
		            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
		            	Toast.makeText(mContext, mContext.getString(R.string.sms_generic_failure), Toast.LENGTH_SHORT).show();
		            	// After a send failure no delivery report follows, so the delivery
		            	// receiver is unregistered here.
		            	mContext.unregisterReceiver(mSMSDeliveredReceiver);
		            	break;
		            case SmsManager.RESULT_ERROR_RADIO_OFF:
		            	Toast.makeText(mContext, mContext.getString(R.string.sms_radio_off), Toast.LENGTH_SHORT).show();
		            	mContext.unregisterReceiver(mSMSDeliveredReceiver);
		            	break;
		            case SmsManager.RESULT_ERROR_NULL_PDU:
		            	Toast.makeText(mContext, mContext.getString(R.string.sms_null_pdu), Toast.LENGTH_SHORT).show();
		            	mContext.unregisterReceiver(mSMSDeliveredReceiver);
		            	break;
		            case SmsManager.RESULT_ERROR_NO_SERVICE:
		            	Toast.makeText(mContext, mContext.getString(R.string.sms_no_service), Toast.LENGTH_SHORT).show();
		            	mContext.unregisterReceiver(mSMSDeliveredReceiver);
		            	break;
		        }
				 
				 // Runs for every result code, including ones with no case above, which show no
				 // toast.
				 context.unregisterReceiver(this);
			}
		}

	}
    
	private final class SmsDeliveredReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ( intent.getAction().equals(SMS_DELIVERED) ) {
				  switch (getResultCode())
		            {
		                case Activity.RESULT_OK:
		                	Toast.makeText(mContext, mContext.getString(R.string.sms_delivered), Toast.LENGTH_SHORT).show();
		                    break;
		           
		                case Activity.RESULT_CANCELED:
		                	Toast.makeText(mContext, mContext.getString(R.string.sms_not_delivered), Toast.LENGTH_SHORT).show();
		                    break;                        
		            }

				 // Unregisters through mContext, the context both receivers were registered on.
				 mContext.unregisterReceiver(this);
			}
		}

	}
}
