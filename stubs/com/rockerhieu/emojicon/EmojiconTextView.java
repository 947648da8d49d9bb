/*
 * Stand-in for the emojicon library's EmojiconTextView (com.rockerhieu.emojicon; not served on
 * Maven Central): a TextView; emoji show as the system font draws them.
 */
package com.rockerhieu.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiconTextView extends TextView {

	public EmojiconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
