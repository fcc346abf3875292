package com.cyderel.query.security;

import com.cyderel.datasource.layout.DatabaseLayout;

/**
 * Models the basic symbol resolver skeletal which stores, resolves any type
 * of references, table, column etc processed by sql queries
 *
 */
public interface SQLScope {
	
	/**
	 * @return parent scope
	 */
	SQLScope getParent();
	
	/**
	 * @return the database layout
	 */
	DatabaseLayout getLayout();
	
	/**
	 * @return default schema
	 */
	String getDefaultSchema();

	/**
	 * add an table symbol to this scope
	 * @param symbol the TableSymbol
	 */
	void addTableSymbol(TableSymbol symbol);

	/**
	 * resolves and returns a table reference by it's alias
	 * @param alias the table alias
	 * @return the TableReference if found in a scope
	 */
	TableReference resolveTableAlias(String alias);	
	
	/**
	 * resolves and returns a table reference by it's name
	 * @param name the table name
	 * @return TableReference if found in a scope
	 */
	TableReference resolveTableName(String name);
	
	/**
	 * resolves and returns the columnReference if found by name
	 * @param column the column name
	 * @return ColumnReference if found
	 */
	ColumnReference resolveColumnName(String column);
	
	/**
	 * resolves and returns the columnReference if found by alias
	 * @param column the column name
	 * @param symbolName the table name or alias
	 * @return ColumnReference if found
	 */
	ColumnReference resolveColumnName(String column, String symbolName);
	
	/**
	 * marks this scope as containing derived tables
	 */
	void setDerivedTable();
}
