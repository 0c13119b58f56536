/*
 * Argument check that throws NullPointerException with the given message when the reference is
 * null.
 */
package com.andrognito.rx.util;

public final class Preconditions {

	public static void checkNotNull(Object reference, String errorMessage) {
		if (reference == null) {
			throw new NullPointerException(errorMessage);
		}
	}
}
