package com.cyderel.query.security;

/**
 * Models a general symbol defined in a query like table or column, 
 * table or columns referenced by a table or column is called a TableReference
 * or ColumnReference to avoid confusion across identifier resolution 
 * step.
 *
 */
public interface SQLSymbol {

	/**
	 * the symbol name 
	 * @return the symbol name
	 */
	String name();
	/**
	 * the type of the symbol
	 * @return the symbol type
	 */
	SQLSymbolType type();
	
	/**
	 * the alias used to represent this entity
	 * @return the alias used to represent this entity
	 */
	String alias();
}
