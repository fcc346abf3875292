/*
 * Kinds of symbol a query names: a table or a column.
 */
package com.cyderel.query.security;

public enum SQLSymbolType {
	
	TABLE, COLUMN

}
