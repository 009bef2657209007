/*
 * Wraps varargs in a fixed-size list backed by the given array.
 */
package com.ralsaria.pflotsh.library_a;

import java.util.Arrays;
import java.util.List;

/** Small list helpers. */
public class ListHelper {
	@SafeVarargs
	public static <T> List<T> listOf(T... items) {
		return Arrays.asList(items);
	}
}
