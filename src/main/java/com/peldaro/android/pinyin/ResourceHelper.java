/*
 * Wraps a classpath resource, found relative to this class, in a buffered stream.
 */
package com.peldaro.android.pinyin;

import java.io.BufferedInputStream;

class ResourceHelper {

	static BufferedInputStream getResourceInputStream(String resourceName) {

		return new BufferedInputStream(ResourceHelper.class
				.getResourceAsStream(resourceName));

	}
}
