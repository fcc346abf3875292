/*
 * Lazily created single validator for transformations. Because instance() is synchronized,
 * concurrent first calls get the same object, and validate returns null for every entity.
 */
package com.cyderel.signal;

import com.cyderel.common.validation.ValidationReport;
import com.cyderel.common.validation.Validator;

public class TransformationValidator implements Validator<Transformation, Void> {
	private static TransformationValidator instance;
	
	private TransformationValidator() {
	}
	
	public static synchronized TransformationValidator instance() {
		if(instance == null) {
			instance = new TransformationValidator();
		}
		
		return instance;
	}
	@Override
	public ValidationReport validate(Transformation entity, Void context) {
		return null;
	}

}
