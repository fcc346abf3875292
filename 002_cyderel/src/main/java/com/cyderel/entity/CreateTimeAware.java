/*
 * A contract for objects that expose a creation time, using ctime as its property key.
 */
package com.cyderel.entity;

public interface CreateTimeAware {
	public static final String KEY_CREATE_TIME = "ctime";

	public long getCtime();
}
