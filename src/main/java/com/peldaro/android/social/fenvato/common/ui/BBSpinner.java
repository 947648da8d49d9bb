package com.peldaro.android.social.fenvato.common.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A text field that picks one of a list of strings: a tap opens the list in a dialog. The shown
 * text is the selected entry until setText replaces it (the phone prefix spinners show a calling
 * code while their entries are country names).
 */
public class BBSpinner extends LinearLayout {

	public interface OnSpinnerItemSelectedListener {
		/**
		 * adapterView is null; view is the spinner's text view.
		 */
		public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id);
	}

	private TextView mTVText;
	private ArrayList<String> mContents = new ArrayList<String>();
	private int mSelectedPosition = -1;
	private OnSpinnerItemSelectedListener mListener;

	public BBSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		mTVText = new TextView(context);
		mTVText.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
		addView(mTVText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showContents();
			}
		});
	}

	/**
	 * Replaces the entries and selects the first one, without telling the listener.
	 */
	public void setContents(ArrayList<String> contents) {
		mContents = new ArrayList<String>(contents);
		mSelectedPosition = mContents.isEmpty() ? -1 : 0;
		mTVText.setText(mContents.isEmpty() ? "" : mContents.get(0));
	}

	/**
	 * Selects an entry and shows its text at once. The listener is told afterwards, from the
	 * message queue (as a Spinner does): it runs once the screen is laid out and sees listeners
	 * set after this call. Each call is reported, even of the entry already selected. A position
	 * outside the list is ignored.
	 */
	public void setSelection(final int position) {
		if (position < 0 || position >= mContents.size()) {
			return;
		}

		mSelectedPosition = position;
		mTVText.setText(mContents.get(position));

		post(new Runnable() {

			@Override
			public void run() {
				if (mListener != null) {
					mListener.onItemSelected(null, mTVText, position, position);
				}
			}
		});
	}

	public int getSelectedItemPosition() {
		return mSelectedPosition;
	}

	public void setText(String text) {
		mTVText.setText(text);
	}

	public String getText() {
		return mTVText.getText().toString();
	}

	public void setOnSpinnerItemSelectedListener(OnSpinnerItemSelectedListener listener) {
		mListener = listener;
	}

	private void showContents() {
		if (mContents.isEmpty()) {
			return;
		}

		new AlertDialog.Builder(getContext())
				.setSingleChoiceItems(mContents.toArray(new String[mContents.size()]), mSelectedPosition,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								setSelection(which);
							}
						})
				.show();
	}
}
