/*
 * Checked exception for schema building, thrown for example when the model holds no relation
 * definitions.
 */
package com.cyderel.persistence;

public class SchemaGenerationException extends Exception {

	private static final long serialVersionUID = 4326736906342528699L;

	public SchemaGenerationException(String msg) {
		super(msg);
	}

	public SchemaGenerationException(Exception e) {
		super(e);
	}

}
