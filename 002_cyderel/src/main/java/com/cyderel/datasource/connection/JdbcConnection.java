/*
 * Adapts a java.sql.Connection to DatasourceConnection, forwarding each call and setting a fetch
 * size on every statement it creates.
 */
package com.cyderel.datasource.connection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * An implementation of the DatasourceConnection using the Jdbc Connection
 */
public class JdbcConnection implements DatasourceConnection {

	private final Connection connection;

	public JdbcConnection(Connection connection) {
		this.connection = connection;
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return connection.getMetaData();
	}

	@Override
	public Statement createStatement() throws SQLException {
		// Without an explicit size, plain and prepared statements both get a fetch size of 10000
		// rows, a hint to the driver on how many rows to fetch at a time.
		return createStatement(10000);
	}

	@Override
	public Statement createStatement(int fetchSize) throws SQLException {
		Statement statement = connection.createStatement();
		statement.setFetchSize(fetchSize);
		return statement;
	}

	@Override
	public PreparedStatement prepareStatement(String query) throws SQLException {
		return prepareStatement(query, 10000);
	}

	@Override
	public PreparedStatement prepareStatement(String query, int fetchSize) throws SQLException {

		PreparedStatement statement = connection.prepareStatement(query);
		statement.setFetchSize(fetchSize);
		return statement;
	}

	@Override
	public void close() throws SQLException {
		// Closes the underlying connection; statements created from it are not tracked here.
		connection.close();
	}
}
