/*
 * The minimal contract each datasource connection supplies: metadata, plain and prepared
 * statements with an optional fetch size, and close.
 */
package com.cyderel.datasource.connection;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public interface DatasourceConnection {

	DatabaseMetaData getMetaData() throws SQLException;

	Statement createStatement() throws SQLException;

	Statement createStatement(int fetchSize) throws SQLException;

	PreparedStatement prepareStatement(String sql) throws SQLException;

	PreparedStatement prepareStatement(String sql, int fetchSize) throws SQLException;

	void close() throws SQLException;
	
}
