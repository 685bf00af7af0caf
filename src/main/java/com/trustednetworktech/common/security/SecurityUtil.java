package com.trustednetworktech.common.security;

import java.security.SecureRandom;

/**
 * Security helpers.
 */
public final class SecurityUtil {

	/** The shared source of random numbers. */
	public static final SecureRandom SECURE_RANDOM = new SecureRandom();

	private SecurityUtil() {
	}
}
