/*
 * Precondition checks that throw AssertionError, with an optional message, when a string is blank,
 * a collection is null or empty, or two values differ by Objects.equals.
 */
package com.cyderel.common.util;

import java.util.Collection;
import java.util.Objects;

public class Assertion {

	
	
	
	public static final void requireNonBlank(String s) {
		
		if(StringUtil.isBlank(s)) {
			throw new AssertionError();
		}
	}
	
	
	public static final void requireNonBlank(String s, String msg) {
		
		if(StringUtil.isBlank(s)) {
			throw new AssertionError(msg);
		}
	}
	
	
	public static final <T> void requireNonBlank(Collection<T> c) {
		
		if(CollectionUtil.isNullOrEmpty(c)) {
			throw new AssertionError();
		}
	}
	
	
	
	public static final <T> void requireNonBlank(Collection<T> c, String msg) {
		
		if(CollectionUtil.isNullOrEmpty(c)) {
			throw new AssertionError(msg);
		}
	}
	
	
	
	/**
	 * Two nulls count as equal, so this check passes when both arguments are null.
	 */
	public static final <T> void assertEqual(T o1, T o2, String msg) {
		
		if(!Objects.equals(o1, o2)) {
			throw new AssertionError(msg);
		}
		
	}
}
