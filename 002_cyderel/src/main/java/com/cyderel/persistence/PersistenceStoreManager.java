package com.cyderel.persistence;

import java.sql.SQLException;
import java.util.List;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * 
 * Responsible for generating the initial state for the store
 * 
 * @see SchemaGenerator
 */
public interface PersistenceStoreManager {

	/**
	 * Generates the initial state of the store
	 * 
	 * @param connectionPool
	 * @throws SchemaGenerationException
	 * @throws SQLException
	 */
	public void resolveState(JdbcConnectionPool connectionPool) throws SchemaGenerationException, SQLException;

	/**
	 * Executes the given statement
	 * 
	 * @param statement
	 * @return
	 * @throws SQLException
	 */
	public boolean execute(String statement) throws SQLException;

	/**
	 * @return all existing Database Relational Definitions
	 * @throws SQLException
	 */
	public List<RelationDefinition> getAllExistingDBRelationDefinition() throws SQLException;
}
