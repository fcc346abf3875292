/*
 * Four operating system families, with no data or behaviour attached.
 */
package com.cyderel.common.util;

public enum OperatingSystem {

	WINDOWS, LINUX, UNIX, MAC; 
}
