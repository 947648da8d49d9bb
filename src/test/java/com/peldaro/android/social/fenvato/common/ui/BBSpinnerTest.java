package com.peldaro.android.social.fenvato.common.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.fenvato.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BBSpinnerTest {

	@Test
	public void pickingAnEntryTellsTheListenerAndShowsItsText() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.activity_add_callback);
		final BBSpinner spinner = (BBSpinner) activity.findViewById(R.id.bbsCountry);
		spinner.setContents(new ArrayList<String>(Arrays.asList("Canada", "China", "United States")));
		assertEquals("Canada", spinner.getText());

		spinner.setSelection(2);
		final List<String> picked = new ArrayList<String>();
		spinner.setOnSpinnerItemSelectedListener(new BBSpinner.OnSpinnerItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
				picked.add(pos + " " + spinner.getText());
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("2 United States"), picked);

		spinner.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("2 United States", "1 China"), picked);
		assertEquals(1, spinner.getSelectedItemPosition());

		spinner.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, picked.size());
		assertEquals("China", spinner.getText());
	}
}
