/*
 * Row holder for audio chat messages that adds, on top of the base holder's views, a duration
 * label, wave images and a slot for a timer. The wave images are found by the view tags "1" up to
 * WAVE_COUNT, in order; if any one is missing the assertion in the constructor fails.
 */
package com.peldaro.android.social.fenvato.page.chat;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvato.R;

import java.util.ArrayList;

import junit.framework.Assert;

public class BBChatAudioMessageHolder extends BBChatBaseHolder{
    private static final int WAVE_COUNT = 2;

    public TextView tvDuration;
    public ArrayList<ImageView> ivWaves = new ArrayList<ImageView>();
    public CountDownTimer timer;

    public BBChatAudioMessageHolder (View thisView){
        super(thisView);

        tvDuration = (TextView)thisView.findViewById(R.id.tvDuration);

        for (int i=1;i<=WAVE_COUNT;i++){
            ImageView ivWave = (ImageView)thisView.findViewWithTag(String.valueOf(i));
            Assert.assertFalse(ivWave==null);
            ivWaves.add(ivWave);
        }
    }

}
