/*
 * Language picker shown before login. A spinner lists a hint row first, followed by the entries of
 * R.array.preferedLanguage. Choosing a real entry does several things in order: it maps the
 * entry's displayed text to a Locale, stores that locale, the preferred-language flag and the
 * entry's index in BBAppSetting, and sends a locale-changed broadcast. Finally it opens the
 * login/signup screen.
 */
package com.peldaro.android.social.fenvato.page.signup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.BBAppSetting;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;

import java.util.Locale;

public class BBSelectPreferedLanguageActivity extends BBCommonActivity
{
	private Spinner mSPPreferedLanguage;
	private PreferedLanguageAdapter mPreferedLangaugeAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_prefered_language);
	}

	@Override
	public boolean supportOffline() {
		return true;
	}

	@Override
	public boolean shouldbePassedLogin() {
		return false;
	}

	@Override
	protected void initUI() 
	{
		mSPPreferedLanguage = (Spinner)findViewById(R.id.spLanguage);
		mPreferedLangaugeAdapter = new PreferedLanguageAdapter(
				BBSelectPreferedLanguageActivity.this, 
				R.layout.view_simple_spinner_first_row
				);
		// Drop-down rows use the platform layout, while the closed spinner uses the custom
		// first-row layout passed to the constructor.
		mPreferedLangaugeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// Add the hint row as the first item
		mPreferedLangaugeAdapter.add(getString(R.string.select_your_prefered_langauge));

		// Add the prefered language
		String preferedLanguages[] = getResources().getStringArray(R.array.preferedLanguage);
		// The order of the resource array fixes the index that is stored later, because each entry
		// sits one position after the hint.
		for(String language : preferedLanguages)
		{
			mPreferedLangaugeAdapter.add(language);			
		}		
		
		mSPPreferedLanguage.setAdapter(mPreferedLangaugeAdapter);
		// The spinner starts on the hint. The initial selection callback that Spinner delivers for
		// it is ignored by the pos != 0 guard.
		mSPPreferedLanguage.setSelection(0);
		
		mSPPreferedLanguage.setOnItemSelectedListener(mLanguageItemSelectedListener);
	}
	
	class PreferedLanguageAdapter extends ArrayAdapter<String> 
	{
		public PreferedLanguageAdapter(Context context, int resource) {
			super(context, resource);
		}

		/**
		 * Only the closed spinner view is recolored white; drop-down rows come from
		 * getDropDownView and keep their default colors.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = super.getView(position, convertView, parent);
			((TextView) v.findViewById(android.R.id.text1)).setTextColor(Color.WHITE);
			
			return v;
		}
		
		/**
		 * The count includes the hint row, so six languages give a count of seven.
		 */
		@Override
		public int getCount() {
			return super.getCount();
		}
	};	
	
	private AdapterView.OnItemSelectedListener mLanguageItemSelectedListener = new AdapterView.OnItemSelectedListener() 
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
		{			
			// Position 0 is the hint row and causes no change.
			if(pos!=0)
			{
				// Change the locale
				TextView tv = (TextView)view;
				// Matching is done on the visible text against string resources. If no resource
				// matches, the locale is left unchanged, but the flag and index below are still
				// saved.
				String languageString = tv.getText().toString();
				if(languageString.equals(getString(R.string.const_english)))				
				{
					BBAppSetting.getInstance(BBSelectPreferedLanguageActivity.this).setLocale(Locale.ENGLISH);					
				}
				else if(languageString.equals(getString(R.string.const_chinese_simplified)))				
				{
					BBAppSetting.getInstance(BBSelectPreferedLanguageActivity.this).setLocale(Locale.SIMPLIFIED_CHINESE);				
				}
				else if(languageString.equals(getString(R.string.const_chinese_tranditional)))				
				{
					BBAppSetting.getInstance(BBSelectPreferedLanguageActivity.this).setLocale(Locale.TRADITIONAL_CHINESE);				
				}
				else if(languageString.equals(getString(R.string.const_japanese)))				
				{
					BBAppSetting.getInstance(BBSelectPreferedLanguageActivity.this).setLocale(Locale.JAPANESE);					
				}
				else if(languageString.equals(getString(R.string.const_thailand)))
				{
					BBAppSetting.getInstance(BBSelectPreferedLanguageActivity.this).setLocale(new Locale("th", "TH"));
				}
				else if(languageString.equals(getString(R.string.const_indonesia)))
				{
					BBAppSetting.getInstance(BBSelectPreferedLanguageActivity.this).setLocale(new Locale("in", "ID"));
				}
								
				BBAppSetting.getInstance(BBSelectPreferedLanguageActivity.this).setPreferLang(true);				
				
				// The hint offset is removed, so spinner position 3 stores index 2, which is the
				// entry's position in preferedLanguage.
				BBAppSetting.getInstance(BBSelectPreferedLanguageActivity.this).setLanguageIndex(pos-1);
				
				// Notify the other pages that the locale changed
				Intent localeIntent = new Intent("BROADCAST_LOCALE_CHANGED");
				sendBroadcast(localeIntent);
				
				// Go to login/signup page
				Intent intent = new Intent(BBSelectPreferedLanguageActivity.this, BBLoginSignupActivity.class);
				// CLEAR_TOP combined with NEW_TASK brings up the login/signup screen, clearing
				// activities above any existing instance of it.
				intent.addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP|
						Intent.FLAG_ACTIVITY_NEW_TASK
						);					
				startActivity(intent);					
				
				finishWithoutAnimation();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}	    
	};	
}
