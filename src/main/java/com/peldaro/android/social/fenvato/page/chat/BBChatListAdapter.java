/*
 * ArrayAdapter that turns chat messages into list rows, either text or audio, each with an
 * incoming or outgoing layout. The view type encodes both chat type and direction. Because of
 * that, a recycled row always already has the right layout and holder class, and getView decodes
 * the type to pick the builder. Audio rows play their file through BBAudioManager and animate wave
 * icons with a CountDownTimer kept in the row's holder. Shared click listeners find their message
 * through the view's tag and report playback refreshes and resend requests to the
 * BBChatListAdapterListener set by the owner.
 */
package com.peldaro.android.social.fenvato.page.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBAudioManager;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.signal.chat.BBAudioChatMessage;
import com.peldaro.android.social.fenvato.model.signal.chat.BBAudioPlayStatus;
import com.peldaro.android.social.fenvato.model.signal.chat.BBChatSignalMessage;
import com.peldaro.android.social.fenvato.model.signal.chat.BBChatSignalType;
import com.peldaro.android.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;

import junit.framework.Assert;

public class BBChatListAdapter extends ArrayAdapter<BBChatSignalMessage> {
	
	// interval for wave animation, per wave
	private static final long WAVE_ANIMATION_INTERVAL = 500L;
	
	private Context mContext;
	
	private BBChatListAdapterListener mListener;
	
	/**
	 * Callbacks to the screen that owns the list. needRefresh gets a message's rid when audio is
	 * tapped or finishes playing, and resend gets the message whose resend button was tapped.
	 */
	public static interface BBChatListAdapterListener {
		void needRefresh(long messageId);
		void resend(BBChatSignalMessage signalMessage);
	}
	
	public BBChatListAdapter(BBChatActivity context, int resource, ArrayList<BBChatSignalMessage> items) {
        super(context, resource, items);
        mContext = context;
    }
	
	public void setListener(BBChatListAdapterListener listener) {
		mListener = listener;
	}
	
	@Override
	public int getViewTypeCount() {
		// Two slots per chat type. This covers every id getItemViewType returns as long as each
		// type's getValue is below values().length.
		return BBChatSignalType.values().length * 2; // outgoing and incoming
	}
	
	@Override
	public int getItemViewType(int position) {

		// Out-of-range positions get type 0 instead of reading past the list.
		if (position >= this.getCount()) {
			return 0;
		}
		else {
			BBChatSignalMessage signalMessage = this.getItem(position);
			if (signalMessage.isSend) {
				// Sent messages take even ids and received ones the next odd id. For example, a
				// type with value 1 maps to 2 when sent and 3 when received.
				return signalMessage.chatType.getValue() * 2;
			}
			else {
				return signalMessage.chatType.getValue() * 2 + 1;
			}
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
				
		BBChatSignalMessage signalMessage;
		// The previous message, which stays null for the first row, is passed on so the holder can
		// set the time span relative to it.
		BBChatSignalMessage prevSignalMessage = null;
		View view = convertView;
		int type = getItemViewType(position);
		
		signalMessage = this.getItem(position);
		if (position > 0) {
			prevSignalMessage = this.getItem(position - 1);
		}
		
		BBUserItem userItem = BBUserItem.getUserItemByUserId(signalMessage.fromUserId);
		Assert.assertFalse(userItem == null);

		// Dividing by 2 drops the direction bit and gets back the chat type. The builders then
		// read direction from isSend.
		BBChatSignalType chatType = BBChatSignalType.getValue(type / 2);
		
		switch (chatType) {
		case BBSignalChatText :
			view = getTextMessageView(position, view, signalMessage, prevSignalMessage, userItem);
			break;
		case BBSignalChatAudio :
			view = getAudioMessageView(position, view, signalMessage, prevSignalMessage, userItem);
			break;
		default :
			Assert.assertTrue("Unsupported chat signal type" == null);
		}

		return view;
	}
	
	/**
	 * Get text message view.
	 */
	private View getTextMessageView(int position, View view, BBChatSignalMessage signalMessage, BBChatSignalMessage prevSignalMessage, BBUserItem userItem) {
		BBChatTextMessageHolder holder;
		// The layout is chosen only when inflating. Reusing a view is correct because the view
		// type also encodes direction.
		if (view == null) {
			// initialize item view
			if (!signalMessage.isSend) {
				view = View.inflate(this.getContext(), R.layout.listitem_message_incoming, null);
			}
			else {
				view = View.inflate(this.getContext(), R.layout.listitem_message_outgoing, null);
			}
			holder = new BBChatTextMessageHolder(view);
			view.setTag(holder);
		}
		else {
			holder = (BBChatTextMessageHolder)view.getTag();
		}
		
		// set time span
		holder.setTimeSpan(mContext, signalMessage, prevSignalMessage);

		holder.setUserImage(mContext, userItem);
		
		// set message
			if(signalMessage.getNotificationMessage().indexOf("uwiyruwhs") != -1){
			holder.tvMessage.setText("Calling...");
			}else{
				holder.tvMessage.setText(signalMessage.getContentMessage());
				}
		holder.setFlag(signalMessage);
		
		// The listeners are single shared instances, so the tag is how they learn which message a
		// tapped row shows.
		holder.vgContent.setTag(signalMessage);
		holder.vgContent.setOnLongClickListener(mVGContentLongClickListener);
		
		// Only some layouts have a resend button, so it is wired only when present.
		if (holder.ibResend != null) {
			holder.ibResend.setTag(signalMessage);
			holder.ibResend.setOnClickListener(mIBResendClickListener);
		}
		
		return view;
	}
	
	/**
	 * Get audio message view
	 */
	private View getAudioMessageView(int position, View view, BBChatSignalMessage signalMessage, BBChatSignalMessage prevSignalMessage, BBUserItem userItem) {
		BBChatAudioMessageHolder holder;
		
		if (view == null) {
			// initialize item view
			if (!signalMessage.isSend) {
				view = View.inflate(this.getContext(), R.layout.listitem_voice_incoming, null);
			}
			else {
				view = View.inflate(this.getContext(), R.layout.listitem_voice_outgoing, null);
			}
			holder = new BBChatAudioMessageHolder(view);
			view.setTag(holder);
		}
		else {
			holder = (BBChatAudioMessageHolder)view.getTag();
		}
		
		// set time span
		holder.setTimeSpan(mContext, signalMessage, prevSignalMessage);
		
		holder.setUserImage(mContext, userItem);
		
		// calculate duration
		int duration = (int)Math.ceil(((BBAudioChatMessage)signalMessage).duration / 1000.0f);
		holder.tvDuration.setText(String.format(mContext.getString(R.string.voice_message_duration), duration > 60 ? 60 : duration));
		
		holder.setFlag(signalMessage);
		// Every wave starts visible. After that, playAudio animates them or stopAudio leaves them
		// all shown.
		for (ImageView view1 : holder.ivWaves) {
			view1.setVisibility(View.VISIBLE);
		}
		if (((BBAudioChatMessage)signalMessage).playStatus == BBAudioPlayStatus.BBStatusPlaying) {
			playAudio(holder, (BBAudioChatMessage)signalMessage);
		}
		else {
			stopAudio(holder);
		}
		
		holder.vgContent.setTag(signalMessage);
		holder.vgContent.setOnClickListener(mVGContentClickListener);
		
		if (holder.ibResend != null) {
			holder.ibResend.setTag(signalMessage);
			holder.ibResend.setOnClickListener(mIBResendClickListener);
		}
		
		return view;
	}
	
	/**
	 * Play audio message with the custom sound engine and animate the waves.
	 * 
	 * @param holder
	 * @param audioMessage
	 */
	private void playAudio(final BBChatAudioMessageHolder holder, final BBAudioChatMessage audioMessage) {
		String filePath = audioMessage.localUrl;
		// With no local file path, nothing is played and no timer is started.
		if (!Utils.isNullOrEmpty(filePath)) {
			// play audio
			BBAudioManager audioManager = BBAudioManager.getInstance(mContext);
			audioManager.play(filePath);

			// A recycled holder may still have a timer from another message. Cancelling it stops
			// two timers from driving the same wave views.
			if (holder.timer != null) {
				holder.timer.cancel();
			}
			holder.timer = new CountDownTimer(audioMessage.duration, WAVE_ANIMATION_INTERVAL) {

			     public void onTick(long millisUntilFinished) {
			    	 // Counts elapsed 500 ms steps. Taking it mod (waves + 1) cycles from none to
			    	 // all waves shown. With 3 waves, step 2 shows waves 0 and 1, step 3 shows all
			    	 // three, and step 4 hides all of them.
			    	 int played = (int) ((audioMessage.duration - millisUntilFinished) / WAVE_ANIMATION_INTERVAL);
			    	 for (int i = 0; i < played % (holder.ivWaves.size() + 1); i++) {
			    		 holder.ivWaves.get(i).setVisibility(View.VISIBLE);
			    	 }
			    	 for (int i = played % (holder.ivWaves.size() + 1); i < holder.ivWaves.size(); i++) {
						holder.ivWaves.get(i).setVisibility(View.INVISIBLE);
					}
			     }

			     public void onFinish() {
					if (mListener != null) {
						// When the clip's length runs out, the owner is asked to refresh this
						// message by rid.
						mListener.needRefresh(audioMessage.rid);
					}
			     }
			}.start();

		}
	}
	
	/**
	 * Stop the wave animation and show all waves
	 * 
	 * @param holder the view
	 */
	private void stopAudio(final BBChatAudioMessageHolder holder) {
		// Cancels any running animation and leaves every wave visible, which is the idle look.
		if (holder.timer != null) {
			holder.timer.cancel();
		}
		for (int i = 0; i < holder.ivWaves.size(); i++) {
			holder.ivWaves.get(i).setVisibility(View.VISIBLE);
		}
	}
	
	private View.OnClickListener mVGContentClickListener = new View.OnClickListener() {
	    public void onClick(View v) {

	    	BBChatSignalMessage signalMessage = (BBChatSignalMessage)v.getTag();
            // Only audio messages whose file exists locally trigger a refresh. Taps on other rows
            // do nothing.
            if (signalMessage.chatType == BBChatSignalType.BBSignalChatAudio) {
            	BBAudioChatMessage audioChatMessage = (BBAudioChatMessage)signalMessage;
            	if (audioChatMessage.existsLocalFile()) {
            		if (mListener != null) {
    					mListener.needRefresh(signalMessage.rid);
    				}
            	}
            }
	    }
	};
	
	private View.OnLongClickListener mVGContentLongClickListener = new View.OnLongClickListener() {
	    @Override
		public boolean onLongClick(View v) {
	    	final BBChatSignalMessage signalMessage = (BBChatSignalMessage)v.getTag();
	    	// Only text messages get the options dialog. The method returns true in every case, so
	    	// each long press is consumed.
	    	if (signalMessage.chatType == BBChatSignalType.BBSignalChatText) {
		    	ArrayList<String> options;
		    	if (signalMessage.isSend) {
					options = new ArrayList<String>(Arrays.asList(mContext.getResources().getStringArray(R.array.owner_text_message_options))); 
		    	}
		    	else {
					options = new ArrayList<String>(Arrays.asList(mContext.getResources().getStringArray(R.array.other_text_message_options))); 
		    	}
	    		// The dialog title is the current user's full name for sent messages and the
	    		// sender's full name otherwise. The option lists also differ by direction.
	    		BBUserItem item = signalMessage.isSend ? BBUserItem.getCurrUserItem() : BBUserItem.getUserItemByUserId(signalMessage.fromUserId);
		        final BBChatOptionDialogBuilder optionsBuilder = new BBChatOptionDialogBuilder(mContext, item.getFullName(), options);
		        final AlertDialog dialog = optionsBuilder.create();
		        dialog.setCancelable(true);
		        dialog.setCanceledOnTouchOutside(true);
		        optionsBuilder.setListener(new BBChatOptionDialogBuilder.BBChatOptionDialogBuilderListener() {
					
					@Override
					public void onChooseOption(String option) {
						// The dialog is closed first, and then the chosen option is matched
						// against its localized label.
						if (dialog != null) {
							dialog.dismiss();
						}
						if (option.equals(mContext.getString(R.string.copy))) {
							BBMessagingEngine.getInstance(mContext).copyMessageToClipboard(signalMessage, null);
							Toast.makeText(mContext, "Copied successfully!", Toast.LENGTH_SHORT).show();
						}
						else if (option.equals(mContext.getString(R.string.forward))) {
						}
						else if (option.equals(mContext.getString(R.string.delete))) {
						}
					}
				});
		        dialog.show();
	    	}
	        return true;
	    }
	};
	
	private View.OnClickListener mIBResendClickListener = new View.OnClickListener() {
	    public void onClick(View v) {

	    	BBChatSignalMessage signalMessage = (BBChatSignalMessage)v.getTag();
    		// Resend is handed to the owner together with the message tagged on the button.
    		if (mListener != null) {
				mListener.resend(signalMessage);
			}
	    }
	};
}
