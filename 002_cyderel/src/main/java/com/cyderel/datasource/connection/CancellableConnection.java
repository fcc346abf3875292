package com.cyderel.datasource.connection;

import com.cyderel.common.lang.SimpleFuture;
import com.cyderel.common.util.ObjectUtil;
import com.cyderel.entity.datasource.Datasource;
import com.cyderel.query.QueryExecutorService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper that runs a query on the QueryExecutorService and returns a future able to cancel the
 * statement.
 */
public class CancellableConnection<C extends DatasourceConnection> extends DelegatingConnection<C> {
	private static final Logger LOGGER =	LoggerFactory.getLogger(CancellableConnection.class);

	public CancellableConnection(C connection, Datasource datasource) {
		super(connection, datasource);
	}
	
	/**
	 * Executes the given query asynchronously.
	 * <p>
	 * This method performs following tasks<br>
	 * 1) It turns the query execution into an asynchronous process using the {@link QueryExecutorService}.<br>
	 * 2) Returns a future which clients can use to track the process of the query in-flight.<br>
	 * </p>
	 * 
	 * @param sql
	 * @throws {@link SQLException}
	 */
	public QueryFuture<ResultSet> executeAsync(String sql) throws SQLException {
		// The statement is created on the caller's thread, so a failure here surfaces as
		// SQLException before any task is submitted.
		final Statement stmnt = createStatement();
		final QueryFuture<ResultSet> fut = this.new QueryFuture<>(stmnt);
		QueryExecutorService.instance().submit(() -> {
				LOGGER.trace("Running query execution task");
				ResultSet rs = null;
				try {
					rs = stmnt.executeQuery(sql);
					// On success the statement is left open, because closing it would also close
					// the ResultSet handed to the future.
					fut.done(rs);
				} catch (Throwable e) {
					LOGGER.error("Exception caught while executing query:{} with error:", sql, e);
					// The error flag and exception are set before done(null) is called.
					fut.error = true; fut.exception = e; fut.done(null);
					ObjectUtil.closeQuitely(stmnt);
					ObjectUtil.closeQuitely(rs);
				} finally {
					// endTime stays 0 until the task finishes, whether it succeeded or failed.
					fut.endTime = System.currentTimeMillis();}});
					
		return fut;}

	
	/**
	 * This describes a {@link java.util.concurrent.Future} implementation which allows for cancellation of the running
	 * query. New objects of this class can only be instantiated via the enclosing {@link CancellableConnection}.
	 */
	public class QueryFuture<V> extends SimpleFuture<V> {
		private Statement statement;
		private volatile boolean error;
		private Throwable exception;
		private long startTime, endTime;
		
		/**
		 * Private, so instances come only from executeAsync via this.new.
		 */
		private QueryFuture(Statement statement) {
			this.statement = statement;
			this.startTime = System.currentTimeMillis();
			this.endTime = 0L;
		}
		
		/**
		 * This method reverses the effect of {@link Statement#execute(String)} function. Once cancelled,
		 * a successful execution ends in {@link SQLException}
		 */
		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			boolean isCancelled = false;
			try {
				// The statement is cancelled only if it exists, is still open, and the future is
				// not already cancelled.
				if (statement != null && !isCancelled() && !statement.isClosed()) {
					statement.cancel();
					isCancelled = true; }} 
			
			catch (Exception e) {
				LOGGER.error("Could not cancel the running query:{}", e.getMessage());}
			
			finally {
				// The statement is closed whether or not cancel worked, so it cannot be reused
				// afterwards.
				try { statement.close(); } catch (SQLException e) { /*DO NOTHING*/ }}
	
			// super.cancel is evaluated first and always runs. The future is marked cancelled even
			// when the statement cancel failed, but this returns true only if both succeeded.
			return super.cancel(mayInterruptIfRunning) && isCancelled;}
		
		//getters
		public Statement getStatement() { return statement; }
		public boolean isError() { return error; }
		public Throwable getException() { return exception; }
		public void setException(Throwable exception) { this.exception = exception; }
		public long getStartTime() { return startTime; }
		public long getEndTime() { return endTime; }
	}
}
