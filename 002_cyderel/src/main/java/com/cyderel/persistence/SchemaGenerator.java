package com.cyderel.persistence;

import java.util.List;

/**
 * 
 * This interface is responsible for generating the initial schema for store
 */

public interface SchemaGenerator {

	/**
	 * @throws SchemaGenerationException
	 * 
	 */
	public List<String> generate() throws SchemaGenerationException;

	/**
	 * 
	 * @throws SchemaGenerationException
	 */
	public List<String> generate(boolean createIfNotExist) throws SchemaGenerationException;

	/**
	 * 
	 * Builds the creation statement for given relation def
	 * 
	 * @throws SchemaGenerationException
	 */
	public String buildCreateTableStatement(RelationDefinition def) throws SchemaGenerationException;
}
