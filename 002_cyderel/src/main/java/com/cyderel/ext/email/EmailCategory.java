/*
 * Categories an Email can be tagged with through EmailBuilder.category.
 */
package com.cyderel.ext.email;

public enum EmailCategory {

	VERIFICATION, USER_REQUESTS, USER_ENGAGEMENT, PROMOTIONAL
}
