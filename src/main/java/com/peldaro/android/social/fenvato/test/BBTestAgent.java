package com.peldaro.android.social.fenvato.test;

import android.app.Activity;

import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.util.Utils;

import java.util.ArrayList;

/**
 * Test agent
 */
public class BBTestAgent extends Thread {

	/*
	 * Instance of this test agent
	 */
	private static BBTestAgent instance = null;

	/*
	 * Calling activity for testing
	 */
	private Activity mActivity;

	/*
	 * Test case list
	 */
	private ArrayList<BBCommonTest> mTestCases = new ArrayList<BBCommonTest>();

	/**
	 * Get instance of the Test agent
	 * 
	 * @param activity
	 */
	public static BBTestAgent getInstance(Activity activity) {
		// The activity is used only on the first call; later calls return the same agent, still
		// bound to the first activity. Being a Thread, this shared instance can be started only
		// once.
		if (instance == null) {
			instance = new BBTestAgent(activity);
		}
		return instance;
	}

	/**
	 * Constructor
	 * 
	 * @param activity
	 */
	private BBTestAgent(Activity activity) {
		mActivity = activity;

		buildCaseMap();
	}

	/**
	 * Set of test cases
	 */
	private void buildCaseMap() {
		mTestCases.add(new BBAzureDatabaseTest(mActivity));
	}

	/**
	 * Run test agent
	 */
	@Override
	public void run() {
		// The dialog must be opened on the UI thread, while the cases run on this agent thread.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				/*
				 * Show waiting progress dialog
				 */
				Utils.showWaitingDlg(mActivity);
			}
		});

		// Cases run one after another, and each case's boolean result is ignored.
		for (BBCommonTest testCase : mTestCases) {
			testCase.run();
			
			RemoteLogger.i(
					BBTestAgent.class.getName(),
					"Completed testing case: " + testCase.getName());
			
			showAppStats();
		}

		// Posted only after every case returns; an exception in a case leaves the dialog open.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				/*
				 * Close waiting progress dialog
				 */
				Utils.hideWaitingDlg();
			}
		});
	}
	
	private void showAppStats() {
	}
}
