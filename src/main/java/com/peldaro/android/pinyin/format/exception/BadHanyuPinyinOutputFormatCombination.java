/*
 * A checked exception that only carries a caller-supplied message, so callers must catch or
 * declare it.
 */
package com.peldaro.android.pinyin.format.exception;

public class BadHanyuPinyinOutputFormatCombination extends Exception {

	private static final long serialVersionUID = -8500822088036526862L;

	public BadHanyuPinyinOutputFormatCombination(String message) {
		super(message);
	}
}
