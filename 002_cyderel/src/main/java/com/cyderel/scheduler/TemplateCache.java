/*
 * Class with only an empty no-argument constructor and no state.
 */
package com.cyderel.scheduler;

public class TemplateCache {

	public TemplateCache() {

	}

}
