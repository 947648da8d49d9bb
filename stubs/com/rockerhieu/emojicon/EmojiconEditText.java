/*
 * Stand-in for the emojicon library's EmojiconEditText (com.rockerhieu.emojicon; not served on
 * Maven Central): an EditText; emoji show as the system font draws them, so the emoji size is
 * only kept.
 */
package com.rockerhieu.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {

	private int mEmojiconSize;

	public EmojiconEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEmojiconSize(int pixels) {
		mEmojiconSize = pixels;
	}
}
