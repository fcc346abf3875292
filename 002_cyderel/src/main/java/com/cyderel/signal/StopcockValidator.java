/*
 * Lazily created single validator for stopcocks. instance() is synchronized so that concurrent
 * first calls share one object, and validate returns null for any input.
 */
package com.cyderel.signal;

import com.cyderel.common.validation.ValidationReport;
import com.cyderel.common.validation.Validator;

public class StopcockValidator implements Validator<Stopcock, Void> {
	private static StopcockValidator instance;
	
	private StopcockValidator() {
	}
	
	public static synchronized StopcockValidator instance() {
		if(instance == null) {
			instance = new StopcockValidator();
		}
		return instance;
	}
	
	@Override
	public ValidationReport validate(Stopcock entity, Void context) {
		return null;
	}

}
