/*
 * Stand-in for the emojicon library's EmojiconGridFragment (com.rockerhieu.emojicon; not served
 * on Maven Central). The app uses only its click listener, which the host activity implements;
 * the grid itself is drawn by EmojiconsFragment here.
 */
package com.rockerhieu.emojicon;

import android.support.v4.app.Fragment;

import com.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconGridFragment extends Fragment {

	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}
}
