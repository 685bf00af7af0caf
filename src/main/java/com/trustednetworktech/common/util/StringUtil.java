package com.trustednetworktech.common.util;

import java.nio.charset.StandardCharsets;

/**
 * String helpers.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * @param bytes UTF-8 text.
	 * @return The text.
	 */
	public static String newString(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
