package com.bririzo.newdiamondmp3;

final class ObjectUtils {
	private ObjectUtils() {
	}

	/** Null-safe equals: two nulls are equal. */
	static boolean equal(Object a, Object b) {
		// Uses a's equals, so an equals that is not symmetric is decided by the first argument.
		return a == b || (a != null && a.equals(b));
	}
}
