/*
 * Shows the terms and conditions in the app's language, read from an asset file chosen from
 * BBAppSetting's locale. initUI loads the whole file into the text view, and the back button
 * closes the screen.
 */
package com.peldaro.android.social.fenvato.page.signup;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.BBAppSetting;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class BBTermsConditionActivity extends BBCommonActivity {
	private ImageButton mIBBack;

	private TextView mTVTermsCondition;

	/**
	 * Asset subfolder. The file names below are resolved as "terms/<name>" using File.separator.
	 */
	private static final String TERMS_FILEPATH = "terms";
	private static final String TERMS_EN_FILENAME = "terms_en" + ".dat";
	private static final String TERMS_SIMP_CN_FILENAME = "terms_simp_cn"
			+ ".dat";
	private static final String TERMS_TRAD_CN_FILENAME = "terms_trad_cn"
			+ ".dat";
	private static final String TERMS_JP_FILENAME = "terms_jp" + ".dat";

	private View.OnClickListener mBTBackClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_termscondition);
	}

	@Override
	public boolean shouldbePassedLogin() {
		return false;
	}

	@Override
	protected void initUI() {
		mIBBack = (ImageButton) findViewById(R.id.ibBack);
		mIBBack.setOnClickListener(mBTBackClickListener);

		mTVTermsCondition = (TextView) findViewById(R.id.tvTerms);
		mTVTermsCondition.setText(getTermsCondition());
	}

	@Override
	public boolean supportOffline() {
		return false;
	}

	private String getTermsCondition() {
		String result = "";

		try {
			// English is the fallback. Chinese is Simplified unless the country is Taiwan; a "ja"
			// locale reads "terms/terms_jp.dat".
			String assetFilename = TERMS_EN_FILENAME;
			Locale locale = BBAppSetting.getInstance(this).getLocale();

			// Example: zh_HK gets the simplified file. zh_TW fails this test and matches the next
			// one, since Taiwan's language is also zh. Any other language, such as fr, keeps
			// English.
			if (locale.getLanguage().equals(Locale.CHINA.getLanguage()) && !locale.getCountry().equals(Locale.TAIWAN.getCountry())) {
				assetFilename = TERMS_SIMP_CN_FILENAME;
			} else if (locale.getLanguage()
					.equals(Locale.TAIWAN.getLanguage())) {
				assetFilename = TERMS_TRAD_CN_FILENAME;
			} else if (locale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
				assetFilename = TERMS_JP_FILENAME;
			}
			InputStream inputStream = getAssets().open(
					TERMS_FILEPATH + File.separator + assetFilename);
			// Sizes the buffer from available() and reads once. The bytes are decoded with the
			// platform default charset.
			int size = inputStream.available();
			byte[] buffer = new byte[size];
			inputStream.read(buffer);
			inputStream.close();
			result = new String(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}
}
