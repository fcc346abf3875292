/*
 * Attribute names recognised when applying attributes to a connection.
 */
package com.cyderel.datasource.connection;

public interface ConnectionAttributes {
	
	//Default schema
	public static final String DEFAULT_SCHEMA		=	"defaultSchema";
	
}
