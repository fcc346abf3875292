package com.cyderel.jdbc;

import java.util.List;

import org.apache.calcite.avatica.MetaImpl;
import org.apache.calcite.avatica.NoSuchStatementException;
import org.apache.calcite.avatica.QueryState;
import org.apache.calcite.avatica.remote.TypedValue;

/**
 * The server side Avatica Meta for JdbcService, meant to run statements over the server's own
 * query path. Bound for injection in CyderelWebApp; statements are not served yet, so every
 * statement and transaction call throws UnsupportedOperationException.
 */
public class CyderelMeta extends MetaImpl {

	public CyderelMeta() {
		// server side: no client AvaticaConnection
		super(null);
	}

	private static UnsupportedOperationException notServed() {
		return new UnsupportedOperationException("JDBC statements are not served yet");
	}

	@Override
	public StatementHandle prepare(ConnectionHandle ch, String sql, long maxRowCount) {
		throw notServed();
	}

	@Override
	public ExecuteResult prepareAndExecute(StatementHandle h, String sql, long maxRowCount,
			PrepareCallback callback) throws NoSuchStatementException {
		throw notServed();
	}

	@Override
	public ExecuteResult prepareAndExecute(StatementHandle h, String sql, long maxRowCount,
			int maxRowsInFirstFrame, PrepareCallback callback) throws NoSuchStatementException {
		throw notServed();
	}

	@Override
	public ExecuteBatchResult prepareAndExecuteBatch(StatementHandle h, List<String> sqlCommands)
			throws NoSuchStatementException {
		throw notServed();
	}

	@Override
	public ExecuteBatchResult executeBatch(StatementHandle h, List<List<TypedValue>> parameterValues)
			throws NoSuchStatementException {
		throw notServed();
	}

	@Override
	public Frame fetch(StatementHandle h, long offset, int fetchMaxRowCount) {
		throw notServed();
	}

	@Override
	public ExecuteResult execute(StatementHandle h, List<TypedValue> parameterValues, long maxRowCount)
			throws NoSuchStatementException {
		throw notServed();
	}

	@Override
	public ExecuteResult execute(StatementHandle h, List<TypedValue> parameterValues, int maxRowsInFirstFrame)
			throws NoSuchStatementException {
		throw notServed();
	}

	@Override
	public void closeStatement(StatementHandle h) {
		throw notServed();
	}

	@Override
	public boolean syncResults(StatementHandle sh, QueryState state, long offset) throws NoSuchStatementException {
		throw notServed();
	}

	@Override
	public void commit(ConnectionHandle ch) {
		throw notServed();
	}

	@Override
	public void rollback(ConnectionHandle ch) {
		throw notServed();
	}
}
