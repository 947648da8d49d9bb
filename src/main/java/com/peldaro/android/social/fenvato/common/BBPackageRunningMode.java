/*
 * Fixed set of package running modes, each carrying an integer number from 0 to 3.
 */
package com.peldaro.android.social.fenvato.common;

public enum BBPackageRunningMode {
	PACKAGE_MODE_DEV_DEVELOPMENT(0),
	PACKAGE_MODE_DEV_PRODUCT(1),
	PACKAGE_MODE_DEV_TEST(2),
	PACKAGE_MODE_PRODUCT(3);	
	
	private final int value;
	
	BBPackageRunningMode(int value) {
		this.value = value;
	}
	
	/**
	 * Returns the number given in the constructor, not the ordinal.
	 */
	public int getNumber() {
		return value;
	}
	
}
