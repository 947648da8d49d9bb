/*
 * Stand-in for the emojicon library's Emojicon (com.rockerhieu.emojicon; not served on Maven
 * Central): one emoji character, as the app passes it around.
 */
package com.rockerhieu.emojicon.emoji;

import java.io.Serializable;

public class Emojicon implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String mEmoji;

	private Emojicon(String emoji) {
		mEmoji = emoji;
	}

	public static Emojicon fromCodePoint(int codePoint) {
		return new Emojicon(new String(Character.toChars(codePoint)));
	}

	public String getEmoji() {
		return mEmoji;
	}

	/** The emoji itself, which is what a list of emojicons shows. */
	@Override
	public String toString() {
		return mEmoji;
	}
}
