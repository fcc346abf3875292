/*
 * Serves Avatica's remote JDBC calls from state held outside the instance. openConnection
 * registers an execution context under the connection id, each later call looks it up by that id,
 * and closeConnection destroys it. A statement handle is just an id, plus the SQL when it was
 * prepared, and every execute path goes through run. run reads the whole result, settles each
 * column's type from its values, converts the cells and returns one final frame. The metadata
 * calls filter the layout by JDBC patterns and build rows by reflection from Avatica's record
 * classes.
 */
package com.cyderel.jdbc;

import com.cyderel.common.lang.EnrichedRowSet;
import com.cyderel.common.lang.EnrichedRowSet.ColumnType.DataType;
import com.cyderel.common.lang.RowSet;
import com.cyderel.datasource.layout.Column;
import com.cyderel.datasource.layout.DataTable;
import com.cyderel.datasource.layout.DataTableType;
import com.cyderel.datasource.layout.DatabaseLayout;
import com.cyderel.datasource.layout.DatabaseSchema;
import com.cyderel.entity.datasource.Datasource;
import com.cyderel.entity.user.UserRef;
import com.cyderel.persistence.PersistenceServiceFactory;
import com.cyderel.query.SQLExecutionContextManager;
import com.cyderel.query.SecureSQLExecutionContext;
import com.cyderel.web.ApiRequestContext;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.calcite.avatica.AvaticaSeverity;
import org.apache.calcite.avatica.ColumnMetaData;
import org.apache.calcite.avatica.MetaImpl;
import org.apache.calcite.avatica.NoSuchConnectionException;
import org.apache.calcite.avatica.NoSuchStatementException;
import org.apache.calcite.avatica.QueryState;
import org.apache.calcite.avatica.remote.AvaticaRuntimeException;
import org.apache.calcite.avatica.remote.Service;
import org.apache.calcite.avatica.remote.TypedValue;

/**
 * The server side Avatica Meta for JdbcService: statements run over the server's own query path.
 * An Avatica connection is the SQLExecutionContextManager context keyed by the connection id, opened
 * for the signed-in user on the datasource named by the connection property {@value #DATASOURCE};
 * statements run through the context's execute (its access and redaction policies apply), and
 * schemas, tables and columns come from the context's DatabaseLayout. Jersey makes an instance per
 * request, so nothing of a connection is kept in the instance. Results are sent whole in the first
 * frame; batches, fetch, commit and rollback are not served.
 */
public class CyderelMeta extends MetaImpl {

	/** Connection property naming the datasource (its id) a connection works on. */
	public static final String DATASOURCE = "datasource";

	/** Statement ids are unique in the process, so they never clash within a client connection. */
	private static final AtomicInteger STATEMENT_IDS = new AtomicInteger();

	public CyderelMeta() {
		// server side: no client AvaticaConnection
		super(null);
	}

	/**
	 * Every unsupported operation uses this, so the client always gets the same message.
	 */
	private static UnsupportedOperationException notServed() {
		return new UnsupportedOperationException("Not served by this JDBC endpoint");
	}

	@Override
	public void openConnection(ConnectionHandle ch, Map<String, String> info) {
		// info may be null, and then the id is null as well.
		String datasourceId = info == null ? null : info.get(DATASOURCE);
		try {
			Datasource ds = PersistenceServiceFactory.getPersistenceService().dataSourceOps().getDatasource(datasourceId);
			if (ds == null) {
				throw new IllegalArgumentException("No datasource with id '" + datasourceId
						+ "'; set the connection property " + DATASOURCE + " to a datasource id");
			}
			// The user is whoever owns the session of the current request, reduced to a plain id
			// and name reference; ApiRequestContext must hold a session at this point.
			UserRef user = PersistenceServiceFactory.getPersistenceService().userOps()
					.getUserById(ApiRequestContext.context().getUserSession().getUserId()).userRef();
			// Keyed by the client's connection id, so later requests, which get new Meta
			// instances, still find the context.
			SQLExecutionContextManager.instance().newCachedContext(ch.id, ds, user);
		} catch (IllegalArgumentException e) {
			// Rethrown unchanged so that the client sees the datasource message; any other failure
			// is wrapped together with the datasource id.
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Failed to open a connection on datasource " + datasourceId, e);
		}
	}

	@Override
	public void closeConnection(ConnectionHandle ch) {
		// After this, each call with the id gets NoSuchConnectionException from context.
		SQLExecutionContextManager.instance().destroy(ch.id);
	}

	private static SecureSQLExecutionContext<?> context(String connectionId) {
		SecureSQLExecutionContext<?> ctx = SQLExecutionContextManager.instance().get(connectionId);
		if (ctx == null) {
			// the client opens the connection again on this error
			throw new NoSuchConnectionException(connectionId);
		}
		return ctx;
	}

	@Override
	public StatementHandle createStatement(ConnectionHandle ch) {
		// Unlike prepare, this does not look up the context, so an unknown connection only shows
		// at execute time. The handle carries no signature.
		return new StatementHandle(ch.id, STATEMENT_IDS.incrementAndGet(), null);
	}

	/** The handle carries the SQL back in execute; statement parameters are not served. */
	@Override
	public StatementHandle prepare(ConnectionHandle ch, String sql, long maxRowCount) {
		// Called only to fail early with NoSuchConnectionException; the context itself is not used
		// here.
		context(ch.id);
		// Columns and parameters are empty because the real columns are known only once run has
		// read the result.
		return new StatementHandle(ch.id, STATEMENT_IDS.incrementAndGet(), Signature.create(
				Collections.emptyList(), sql, Collections.emptyList(), CursorFactory.LIST, StatementType.SELECT));
	}

	@Override
	public ExecuteResult prepareAndExecute(StatementHandle h, String sql, long maxRowCount,
			PrepareCallback callback) throws NoSuchStatementException {
		// maxRowCount and the callback are ignored; every row comes back.
		return run(h, sql);
	}

	@Override
	public ExecuteResult prepareAndExecute(StatementHandle h, String sql, long maxRowCount,
			int maxRowsInFirstFrame, PrepareCallback callback) throws NoSuchStatementException {
		return run(h, sql);
	}

	@Override
	public ExecuteResult execute(StatementHandle h, List<TypedValue> parameterValues, long maxRowCount)
			throws NoSuchStatementException {
		// Parameter values are ignored, and the SQL stored in the handle by prepare runs as
		// written.
		return run(h, h.signature.sql);
	}

	@Override
	public ExecuteResult execute(StatementHandle h, List<TypedValue> parameterValues, int maxRowsInFirstFrame)
			throws NoSuchStatementException {
		return run(h, h.signature.sql);
	}

	/**
	 * Runs sql on the connection's context and answers all rows in one frame. A refused or failed
	 * query answers the cause's message, as the REST workbench does.
	 */
	private ExecuteResult run(StatementHandle h, String sql) {
		SecureSQLExecutionContext<?> ctx = context(h.connectionId);
		EnrichedRowSet rowSet;
		try {
			rowSet = ctx.execute(sql, false);
		} catch (Exception e) {
			// The wrapped cause is preferred for its message; without a cause, the exception's own
			// message is used, and a null message is sent as the text null.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			throw new AvaticaRuntimeException(String.valueOf(cause.getMessage()),
					Service.ErrorResponse.UNKNOWN_ERROR_CODE, Service.ErrorResponse.UNKNOWN_SQL_STATE,
					AvaticaSeverity.ERROR);
		}
		// Without type info there are no columns, so the rows are still read but no column
		// metadata is built.
		List<EnrichedRowSet.ColumnType> types = rowSet.getTypeInfo() == null ? Collections.emptyList()
				: rowSet.getTypeInfo();
		List<Object[]> values = new ArrayList<>();
		try {
			RowSet.RowIterator it = rowSet.iterator();
			while (it.next()) {
				// Every row is buffered before any type is settled, because a column's type
				// depends on all of its values.
				values.add(it.row());
			}
		} catch (Exception e) {
			throw new IllegalStateException("Failed to read the result", e);
		}

		List<ColumnMetaData> columns = new ArrayList<>();
		for (int i = 0; i < types.size(); i++) {
			DataType type = types.get(i).getJavaDataType();
			// For example, an INT column holding 5 and a redacted text value falls back to STRING,
			// so both cells go out as VARCHAR, the first as the text 5.
			for (Object[] row : values) {
				// a redacted cell is a string whatever the column's type
				if (row[i] != null && !fits(type, row[i])) {
					type = DataType.STRING;
					break;
				}
			}
			for (Object[] row : values) {
				// Conversion follows the settled type, so every cell in a column has the same
				// representation.
				row[i] = value(type, row[i]);
			}
			// Every result column is declared nullable, whatever the source says.
			columns.add(columnMetaData(types.get(i).getColumnName(), i, avaticaType(type), true));
		}
		List<Object> rows = new ArrayList<>();
		for (Object[] row : values) {
			// Each row becomes a List, because the cursor factory is LIST.
			rows.add(Arrays.asList(row));
		}
		Signature signature = Signature.create(columns, sql, Collections.emptyList(), CursorFactory.LIST,
				StatementType.SELECT);
		// One result set whose only frame starts at offset 0 and is marked done, so the client has
		// no reason to call fetch.
		return new ExecuteResult(Collections.singletonList(
				MetaResultSet.create(h.connectionId, h.id, false, signature, Frame.create(0, true, rows))));
	}

	private static boolean fits(DataType type, Object value) {
		// Decides whether a value can keep its column's declared type; for every other type, any
		// value fits.
		switch (type) {
		case BOOL:
			return value instanceof Boolean;
		case SHORT:
		case INT:
		case LONG:
		case FLOAT:
		case DOUBLE:
		case BIGDECIMAL:
			// Any Number passes, so for example a Long in an INT column is kept and not treated as
			// a mismatch.
			return value instanceof Number;
		case DATE:
			return value instanceof java.util.Date;
		default:
			return true;
		}
	}

	/** Dates, times and timestamps go as the local wall clock in UTC millis, as Avatica reads them. */
	private static Object value(DataType type, Object value) {
		if (value == null) {
			return null;
		}
		switch (type) {
		case BOOL:
		case SHORT:
		case INT:
		case LONG:
		case FLOAT:
		case DOUBLE:
		case BIGDECIMAL:
			return value;
		case DATE:
			long millis = ((java.util.Date) value).getTime();
			// Adds the default zone's offset at that instant. With the JVM at UTC+2, an instant of
			// 0 ms becomes 7,200,000 ms: the local clock reading expressed as UTC.
			return millis + TimeZone.getDefault().getOffset(millis);
		default:
			// Every other type, including a column that fell back to STRING, is sent as its
			// String.valueOf text.
			return String.valueOf(value);
		}
	}

	private static ColumnMetaData.AvaticaType avaticaType(DataType type) {
		switch (type) {
		case BOOL:
			return ColumnMetaData.scalar(Types.BOOLEAN, "BOOLEAN", ColumnMetaData.Rep.BOOLEAN);
		case SHORT:
			return ColumnMetaData.scalar(Types.SMALLINT, "SMALLINT", ColumnMetaData.Rep.SHORT);
		case INT:
			return ColumnMetaData.scalar(Types.INTEGER, "INTEGER", ColumnMetaData.Rep.INTEGER);
		case LONG:
			return ColumnMetaData.scalar(Types.BIGINT, "BIGINT", ColumnMetaData.Rep.LONG);
		case FLOAT:
		// FLOAT shares DOUBLE, so float columns reach the client as DOUBLE.
		case DOUBLE:
			return ColumnMetaData.scalar(Types.DOUBLE, "DOUBLE", ColumnMetaData.Rep.DOUBLE);
		case BIGDECIMAL:
			return ColumnMetaData.scalar(Types.DECIMAL, "DECIMAL", ColumnMetaData.Rep.NUMBER);
		case DATE:
			// DATE columns are declared as TIMESTAMP with a long representation, which matches the
			// millis that value produces.
			return ColumnMetaData.scalar(Types.TIMESTAMP, "TIMESTAMP", ColumnMetaData.Rep.LONG);
		default:
			return ColumnMetaData.scalar(Types.VARCHAR, "VARCHAR", ColumnMetaData.Rep.STRING);
		}
	}

	@Override
	public void closeStatement(StatementHandle h) {
		// nothing is kept for a statement
	}

	@Override
	public MetaResultSet getCatalogs(ConnectionHandle ch) {
		// No catalogs are listed, and the other metadata rows give a null catalog.
		return metaResultSet(ch, MetaCatalog.class, Collections.emptyList());
	}

	@Override
	public MetaResultSet getTableTypes(ConnectionHandle ch) {
		// Only the TABLE type is offered, which is the one type getTables reports.
		return metaResultSet(ch, MetaTableType.class,
				Collections.singletonList(new MetaTableType(DataTableType.TABLE.val())));
	}

	@Override
	public MetaResultSet getTypeInfo(ConnectionHandle ch) {
		return metaResultSet(ch, MetaTypeInfo.class, Collections.emptyList());
	}

	@Override
	public MetaResultSet getSchemas(ConnectionHandle ch, String catalog, Pat schemaPattern) {
		List<MetaSchema> schemas = new ArrayList<>();
		for (DatabaseSchema schema : schemas(ch, schemaPattern)) {
			// The catalog is always null, and the catalog argument is ignored here, in getTables
			// and in getColumns.
			schemas.add(new MetaSchema(null, schema.getName()));
		}
		return metaResultSet(ch, MetaSchema.class, schemas);
	}

	@Override
	public MetaResultSet getTables(ConnectionHandle ch, String catalog, Pat schemaPattern, Pat tableNamePattern,
			List<String> typeList) {
		List<MetaTable> tables = new ArrayList<>();
		// A null type list means all types; a list without TABLE gives no rows.
		if (typeList == null || typeList.contains(DataTableType.TABLE.val())) {
			for (DatabaseSchema schema : schemas(ch, schemaPattern)) {
				for (DataTable table : tables(schema, tableNamePattern)) {
					tables.add(new MetaTable(null, schema.getName(), table.getName(), DataTableType.TABLE.val()));
				}
			}
		}
		return metaResultSet(ch, MetaTable.class, tables);
	}

	@Override
	public MetaResultSet getColumns(ConnectionHandle ch, String catalog, Pat schemaPattern, Pat tableNamePattern,
			Pat columnNamePattern) {
		List<MetaColumn> columns = new ArrayList<>();
		for (DatabaseSchema schema : schemas(ch, schemaPattern)) {
			for (DataTable table : tables(schema, tableNamePattern)) {
				// Ordinal positions are 1-based places in the full column list, so filtering by
				// pattern can leave gaps such as 2 and 5.
				List<Column> tableColumns = table.getColumns() == null ? Collections.emptyList() : table.getColumns();
				for (int i = 0; i < tableColumns.size(); i++) {
					Column c = tableColumns.get(i);
					if (matches(columnNamePattern, c.getName())) {
						// A column without a JDBC type is reported as Types.OTHER; the radix is
						// fixed at 10, and nullability appears both as the code and as YES or NO.
						columns.add(new MetaColumn(null, schema.getName(), table.getName(), c.getName(),
								c.getJdbcType() == null ? Types.OTHER : c.getJdbcType().getVendorTypeNumber(),
								c.getTypeName(), c.getSize(), null, 10,
								c.isNullable() ? DatabaseMetaData.columnNullable : DatabaseMetaData.columnNoNulls,
								null, i + 1, c.isNullable() ? "YES" : "NO", c.isAutoIncrement() ? "YES" : "NO", ""));
					}
				}
			}
		}
		return metaResultSet(ch, MetaColumn.class, columns);
	}

	/** The layout's schemas whose name matches the pattern. */
	private List<DatabaseSchema> schemas(ConnectionHandle ch, Pat schemaPattern) {
		DatabaseLayout layout;
		try {
			// The layout comes from the context, so an unknown connection raises
			// NoSuchConnectionException here too. SQLException is wrapped as unchecked because the
			// overridden methods declare no checked exceptions.
			layout = context(ch.id).getDatabaseLayout();
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException("Failed to read the datasource layout", e);
		}
		List<DatabaseSchema> schemas = new ArrayList<>();
		// A null layout or schema list gives no rows instead of failing.
		if (layout != null && layout.getSchemas() != null) {
			for (DatabaseSchema schema : layout.getSchemas()) {
				if (matches(schemaPattern, schema.getName())) {
					schemas.add(schema);
				}
			}
		}
		return schemas;
	}

	private static List<DataTable> tables(DatabaseSchema schema, Pat tableNamePattern) {
		List<DataTable> tables = new ArrayList<>();
		if (schema.getDataTables() != null) {
			for (DataTable table : schema.getDataTables()) {
				if (matches(tableNamePattern, table.getName())) {
					tables.add(table);
				}
			}
		}
		return tables;
	}

	/** JDBC search pattern: % any characters, _ one character, \ escapes; null matches all. */
	private static boolean matches(Pat pattern, String name) {
		if (pattern == null || pattern.s == null) {
			return true;
		}
		StringBuilder regex = new StringBuilder();
		String s = pattern.s;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A trailing backslash has nothing to escape, so it falls to the last branch and
			// matches a literal backslash.
			if (c == '\\' && i + 1 < s.length()) {
				// For example, a\_b% becomes the quoted a, _ and b followed by .*, so it matches
				// a_bc but not axbc.
				regex.append(Pattern.quote(String.valueOf(s.charAt(++i))));
			} else if (c == '%') {
				regex.append(".*");
			} else if (c == '_') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		// String.matches must cover the whole name; matching is case-sensitive, and a null name
		// never matches a non-null pattern.
		return name != null && name.matches(regex.toString());
	}

	/** A metadata result of records of clazz, in one frame, without a client connection. */
	private static MetaResultSet metaResultSet(ConnectionHandle ch, Class<?> clazz, List<?> records) {
		// the columns are the public instance fields, in this order
		List<Object> rows = new ArrayList<>();
		try {
			for (Object record : records) {
				List<Object> row = new ArrayList<>();
				// Static fields are skipped so that only record data becomes cells; the
				// signature's columns come from fieldMetaData of the same class.
				for (Field field : clazz.getFields()) {
					if (!Modifier.isStatic(field.getModifiers())) {
						row.add(field.get(record));
					}
				}
				rows.add(row);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		Signature signature = new Signature(fieldMetaData(clazz).columns, "", Collections.emptyList(),
				Collections.emptyMap(), CursorFactory.LIST, StatementType.SELECT);
		// Each metadata call takes a new statement id, and the result is flagged as owning its
		// statement, unlike query results.
		return MetaResultSet.create(ch.id, STATEMENT_IDS.incrementAndGet(), true, signature,
				Frame.create(0, true, rows));
	}

	@Override
	public ExecuteBatchResult prepareAndExecuteBatch(StatementHandle h, List<String> sqlCommands)
			throws NoSuchStatementException {
		// Batches throw; run only serves one SQL string at a time.
		throw notServed();
	}

	@Override
	public ExecuteBatchResult executeBatch(StatementHandle h, List<List<TypedValue>> parameterValues)
			throws NoSuchStatementException {
		throw notServed();
	}

	@Override
	public Frame fetch(StatementHandle h, long offset, int fetchMaxRowCount) {
		// fetch and syncResults throw, because run already returns every row in one done frame.
		throw notServed();
	}

	@Override
	public boolean syncResults(StatementHandle sh, QueryState state, long offset) throws NoSuchStatementException {
		throw notServed();
	}

	@Override
	public void commit(ConnectionHandle ch) {
		// commit and rollback both throw, so no transaction control is offered through this
		// endpoint.
		throw notServed();
	}

	@Override
	public void rollback(ConnectionHandle ch) {
		throw notServed();
	}
}
