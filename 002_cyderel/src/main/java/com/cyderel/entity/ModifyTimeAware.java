/*
 * A contract for objects whose modification time can be read and updated, keyed as mtime.
 */
package com.cyderel.entity;

public interface ModifyTimeAware {
	public static final String KEY_MODIFY_TIME = "mtime";

	public long getMtime();

	public void setMtime(long time);

}
