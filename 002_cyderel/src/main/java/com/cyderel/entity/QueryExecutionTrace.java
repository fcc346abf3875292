/*
 * Records one query that a user ran against a named datasource, tagged with a trace id and
 * annotated for the query_execution_trace relation, with its main fields flattened under the
 * column names below. The constructor, reached directly or through
 * QueryExecutionTraceBuilder.build, stamps ctime with the current epoch milliseconds. compareTo
 * orders traces by that time, newest first.
 */
package com.cyderel.entity;

import com.cyderel.common.util.DateTimeUtil;
import com.cyderel.persistence.FlattenedField;
import com.cyderel.persistence.Relation;
import com.cyderel.persistence.StoreJson;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@StoreJson
@Relation("query_execution_trace")
@NoArgsConstructor
public class QueryExecutionTrace implements Comparable<QueryExecutionTrace> {

	public static final String COL_USER_ID = "user_id";
	public static final String TRACE_ID = "trace_id";
	public static final String DATASOURCE_NAME = "datasourceName";
	public static final String QUERY = "query";

	@FlattenedField(TRACE_ID)
	private String traceId;
	@FlattenedField(COL_USER_ID)
	private String userId;
	@FlattenedField(QUERY)
	private String query;
	@FlattenedField(DATASOURCE_NAME)
	private String datasourceName;
	private long ctime;

	public QueryExecutionTrace(String traceId, String userId, String datasourceName, String query) {
		super();
		this.traceId = traceId;
		this.userId = userId;
		this.query = query;
		this.datasourceName = datasourceName;
		this.ctime = DateTimeUtil.epochMillsNow();
	}

	/**
	 * Orders by ctime, descending. If this.ctime is 100 and the other is 200, it returns 1, which
	 * places this after the newer trace. Equal times return 0 whatever the other fields hold, so a
	 * TreeSet keeps only one of two traces made in the same millisecond. A null argument throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(QueryExecutionTrace queryExecutionTrace) {
		if (this.ctime == queryExecutionTrace.ctime) {
			return 0;
		}
		if (this.ctime < queryExecutionTrace.ctime) {
			return 1;
		}
		return -1;
	}

	public static QueryExecutionTraceBuilder builder() {
		return new QueryExecutionTraceBuilder();
	}

	@ToString
	public static class QueryExecutionTraceBuilder {
		private String traceId;
		private String userId;
		private String datasourceName;
		private String query;

		QueryExecutionTraceBuilder() {
		}

		public QueryExecutionTraceBuilder traceId(final String traceId) {
			this.traceId = traceId;
			return this;
		}

		public QueryExecutionTraceBuilder userId(final String userId) {
			this.userId = userId;
			return this;
		}

		public QueryExecutionTraceBuilder datasourceName(final String datasourceName) {
			this.datasourceName = datasourceName;
			return this;
		}

		public QueryExecutionTraceBuilder query(final String query) {
			this.query = query;
			return this;
		}

		public QueryExecutionTrace build() {
			return new QueryExecutionTrace(this.traceId, this.userId, this.datasourceName, this.query);
		}
	}
}
