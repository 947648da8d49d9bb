/*
 * Stand-in for the emojicon library's EmojiconsFragment (com.rockerhieu.emojicon; not served on
 * Maven Central), in the form the app needs, which upstream lacks: the panel has a backspace key
 * and a send key, reported through OnEmojiconButtonClickedListener. The panel is a grid of the
 * Unicode emoticons (U+1F600 to U+1F64F) with the two keys below it. The host activity gets the
 * clicks when it implements EmojiconGridFragment.OnEmojiconClickedListener and
 * OnEmojiconButtonClickedListener.
 */
package com.rockerhieu.emojicon;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.rockerhieu.emojicon.emoji.Emojicon;

import java.util.ArrayList;

public class EmojiconsFragment extends Fragment {

	public interface OnEmojiconButtonClickedListener {
		void onEmojiconBackspaceClicked(View v);
		void onEmojiconSendClicked(View v);
	}

	private static final String USE_SYSTEM_DEFAULT_KEY = "useSystemDefaults";

	private EmojiconGridFragment.OnEmojiconClickedListener mEmojiconClickedListener;
	private OnEmojiconButtonClickedListener mButtonClickedListener;

	/**
	 * @param useSystemDefault kept as an argument; emoji always show in the system font here
	 */
	public static EmojiconsFragment newInstance(boolean useSystemDefault) {
		EmojiconsFragment fragment = new EmojiconsFragment();
		Bundle args = new Bundle();
		args.putBoolean(USE_SYSTEM_DEFAULT_KEY, useSystemDefault);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof EmojiconGridFragment.OnEmojiconClickedListener) {
			mEmojiconClickedListener = (EmojiconGridFragment.OnEmojiconClickedListener) context;
		}
		if (context instanceof OnEmojiconButtonClickedListener) {
			mButtonClickedListener = (OnEmojiconButtonClickedListener) context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();

		final ArrayList<Emojicon> emojicons = new ArrayList<Emojicon>();
		for (int codePoint = 0x1F600; codePoint <= 0x1F64F; codePoint++) {
			emojicons.add(Emojicon.fromCodePoint(codePoint));
		}

		GridView grid = new GridView(context);
		grid.setNumColumns(8);
		grid.setAdapter(new ArrayAdapter<Emojicon>(context, android.R.layout.simple_list_item_1, emojicons));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mEmojiconClickedListener != null) {
					mEmojiconClickedListener.onEmojiconClicked(emojicons.get(position));
				}
			}
		});

		Button backspace = new Button(context);
		backspace.setText("\u232B");
		backspace.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mButtonClickedListener != null) {
					mButtonClickedListener.onEmojiconBackspaceClicked(v);
				}
			}
		});

		Button send = new Button(context);
		send.setText("\u27A4");
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mButtonClickedListener != null) {
					mButtonClickedListener.onEmojiconSendClicked(v);
				}
			}
		});

		LinearLayout keys = new LinearLayout(context);
		keys.addView(backspace, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		keys.addView(send, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		root.addView(keys, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return root;
	}

	/**
	 * Puts the emoji in place of the edit text's selection, at the cursor, or at the end when the
	 * text has no cursor.
	 */
	public static void input(EditText editText, Emojicon emojicon) {
		if (editText == null || emojicon == null) {
			return;
		}

		Editable text = editText.getText();
		int start = selectionOrEnd(editText.getSelectionStart(), text);
		int end = selectionOrEnd(editText.getSelectionEnd(), text);
		text.replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji());
	}

	/**
	 * Deletes the selection, or the code point before the cursor (the end when there is none), so
	 * an emoji outside the BMP goes whole.
	 */
	public static void backspace(EditText editText) {
		Editable text = editText.getText();
		int start = selectionOrEnd(editText.getSelectionStart(), text);
		int end = selectionOrEnd(editText.getSelectionEnd(), text);
		if (start != end) {
			text.delete(Math.min(start, end), Math.max(start, end));
		} else if (start > 0) {
			text.delete(Character.offsetByCodePoints(text, start, -1), start);
		}
	}

	private static int selectionOrEnd(int selection, Editable text) {
		return selection < 0 ? text.length() : selection;
	}
}
