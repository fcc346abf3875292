/*
 * Builds and runs SQL against an H2 connection pool for any entity class whose Relation annotation
 * names its table. Fields marked FlattenedField become columns in insert and update. A class also
 * marked StoreJson has the whole object serialized into a json column as well, and is read back
 * from that column alone rather than through a result-set extractor. Each statement borrows a
 * pooled connection for its own duration and binds arguments by position, so the order of values
 * must match the order of placeholders. Most failures surface as PersistenceException; insert
 * throws RuntimeException for a missing annotation or a reflection failure.
 */
package com.cyderel.persistence.ops;

import com.cyderel.common.lang.FunctionWithThrows;
import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.ObjectUtil;
import com.cyderel.common.util.StringUtil;
import com.cyderel.persistence.FlattenedField;
import com.cyderel.persistence.Relation;
import com.cyderel.persistence.ResultSetExtractorFactory;
import com.cyderel.persistence.StoreJson;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class H2Ops {
	private static final Logger LOGGER = LoggerFactory.getLogger(H2Ops.class);

	private static final String Q_MARK = "?";
	private static final String COMMA = ",";

	/**
	 * Templates are filled with the table name and the built clauses; the where slot gets an empty
	 * string when no clause is given.
	 */
	private static final String INSERT_SQL = "INSERT INTO %s (%s) VALUES(%s)";
	private static final String QUERY_JSON = "SELECT json FROM %s %s";
	private static final String QUERY_FIELDS = "SELECT * FROM %s %s";
	private static final String DELETE_SQL = "DELETE FROM %s %s";
	private static final String UPDATE_SQL = "UPDATE %s %s %s";

	/**
	 * Shared by all subclasses; each operation takes a connection from it and closes that
	 * connection when done.
	 */
	protected JdbcConnectionPool h2ConPool;

	public H2Ops(JdbcConnectionPool h2ConPool) {
		this.h2ConPool = h2ConPool;
	}

	protected java.sql.Connection getConnection() throws SQLException {
		return this.h2ConPool.getConnection();
	}

	/**
	 * Swallows SQLException on close, logging only its message at error level and the stack trace
	 * at debug level.
	 */
	protected void closeConnection(java.sql.Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				LOGGER.error("failed to close connection: {}", e.getMessage());
				LOGGER.debug("failed to close connection", e);
			}
		}
	}

	/**
	 * Columns come from FlattenedField fields in the order ObjectUtil.getAnnotatedFields yields
	 * them; enums are stored by name() and null stays null.
	 */
	public <T> boolean insert(T row) throws PersistenceException {
		Objects.requireNonNull(row, "row is null");
		try {
			Relation annot = row.getClass().getAnnotation(Relation.class);
			if (annot == null) {
				LOGGER.error("Relation Annotation is missing on row {}", row);
				throw new RuntimeException("Relation Annotation is missing on row");
			}
			String relName = annot.value();
			if (StringUtil.isBlank(relName)) {
				LOGGER.error("relation name is missing on row {}", row);
				throw new RuntimeException("relation name is missing on row");
			}

			// relation is present, get the annotated fields/flattenedField
			Map<String, Object> fields = new LinkedHashMap<>();
			for (Field f : ObjectUtil.getAnnotatedFields(row.getClass(), FlattenedField.class)) {
				FlattenedField ff = f.getAnnotation(FlattenedField.class);
				if (ff != null) {
					f.setAccessible(true);
					Object value = f.get(row);
					// A column name already in the map is overwritten, so two fields naming the
					// same column leave only the later value.
					fields.put(ff.value(), f.getType().isEnum() && value != null ? ((Enum) value).name() : value);
				}
			}

			StringBuilder placeholders = new StringBuilder();
			StringBuilder columns = new StringBuilder();

			List<Object> values = new ArrayList<>();
			// Iterating one LinkedHashMap keeps columns, placeholders and values aligned; each key
			// leaves a trailing comma for the next step.
			for (String key : fields.keySet()) {
				placeholders.append(Q_MARK).append(COMMA);
				columns.append(key).append(COMMA);
				values.add(fields.get(key));
			}
			StoreJson jsonAnn = row.getClass().getAnnotation(StoreJson.class);
			if (jsonAnn != null) {
				// The trailing comma from the loop separates the json slot; for example, fields id
				// and name give columns id,name,json and VALUES(?,?,? FORMAT JSON).
				placeholders.append("? FORMAT JSON");
				columns.append("json");
				values.add(ObjectUtil.toJson(row));
			} else {
				// if not storing json then remove last comma
				placeholders = StringUtil.removeLastChar(placeholders);
				columns = StringUtil.removeLastChar(columns);
			}

			String paramString = placeholders.toString();
			String columnNames = columns.toString();

			String sql = String.format(INSERT_SQL, relName, columnNames, paramString);

			LOGGER.trace("Insert sql:{} and values:{}", sql, values);

			// Exactly one affected row counts as success; a failing statement throws
			// PersistenceException from update instead of returning false.
			int count = update(sql, values.toArray());
			return count == 1;

		} catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
			// should not occur!!!
			LOGGER.error("Exception caught while saving a row: {}", row);
			throw new RuntimeException(e);
		}

	}

	// rows in result, limit after that
	protected <T> List<T> query(int limit, Class<T> clz, WhereClause clause, Object... args)
			throws PersistenceException {
		// Every matching row is fetched before the limit is applied, and subList returns a view
		// over that list; limit 3 with 10 rows gives the first 3.
		List<T> data = query(clz, clause, args);
		return data.subList(0, Math.min(limit, data.size()));
	}

	protected <T> List<T> query(Class<T> clz, WhereClause clause, Object... args) throws PersistenceException {
		Objects.requireNonNull(clz, "clz is null");
		try {
			Relation relAnnot = clz.getAnnotation(Relation.class);
			Objects.requireNonNull(relAnnot, "relation annotation is null");
			String rel = relAnnot.value();
			// The assertion is checked only when the JVM runs with assertions enabled.
			assert !StringUtil.isBlank(rel) : "relation name is blank";

			// check if object has @StoreJson annotation
			StoreJson storeJson = clz.getAnnotation(StoreJson.class);
			// StoreJson classes select only the json column; other classes select all columns for
			// their registered extractor.
			String query = String.format(storeJson != null ? QUERY_JSON : QUERY_FIELDS, rel,
					clause != null ? clause.build() : "");
			LOGGER.trace("Query:{}", query);
			if (storeJson != null) {
				List<String> jsonList = queryForString(query, args);
				if (!CollectionUtil.isNullOrEmpty(jsonList)) {
					List<T> result = new ArrayList<>();
					for (String json : jsonList) {
						// Each json string is deserialized straight into clz, so the flattened
						// columns play no part in reads.
						result.add(ObjectUtil.fromJson(json, clz));
					}
					return result;
				}
			} else {
				// The extractor reads only the current row, because the generic query loop
				// advances the cursor.
				return query(rs -> ResultSetExtractorFactory.getResultSetExtractor(clz).extractCurrentRow(rs), query,
						args);
			}
		} catch (Exception e) {
			// Any failure, including the NullPointerException from a missing Relation annotation,
			// is rethrown as PersistenceException.
			LOGGER.error("Error processing:{}", e.getMessage());
			throw new PersistenceException(e);

		}
		// Reached only when a @StoreJson query finds no rows.
		return new ArrayList<>();
	}

	protected <T> T queryForOne(Class<T> clz, WhereClause clause, Object... args) throws PersistenceException {
		List<T> entities = query(clz, clause, args);
		if (!CollectionUtil.isNullOrEmpty(entities)) {
			if (entities.size() > 1) {
				LOGGER.error("Bug Alert***: multiple entities found for: {}", clause.build());
			}
			// When several rows match, an error is logged but the first row is still returned.
			return entities.get(0);
		}
		return null;
	}

	public <T> int update(Class<T> clz, T row, WhereClause predicate) throws PersistenceException {
		// Passes an empty array, so the predicate is bound with no arguments.
		return update(clz, row, predicate, new Object[0]);
	}

	protected <T> int update(Class<T> clz, T row, WhereClause predicate, Object... args) throws PersistenceException {
		Objects.requireNonNull(clz, "clz is null");
		Objects.requireNonNull(row, "obj is null");

		try {
			Relation relAnnot = clz.getAnnotation(Relation.class);
			Objects.requireNonNull(relAnnot, "relation annotation is null");
			String rel = relAnnot.value();
			assert !StringUtil.isBlank(rel) : "relation name is blank";

			// relation is present, get the annotated fields/flattenedField
			Map<String, Object> fields = new LinkedHashMap<>();
			for (Field f : ObjectUtil.getAnnotatedFields(row.getClass(), FlattenedField.class)) {
				FlattenedField ff = f.getAnnotation(FlattenedField.class);
				if (ff != null) {
					f.setAccessible(true);
					Object value = f.get(row);
					fields.put(ff.value(), f.getType().isEnum() && value != null ? ((Enum) value).name() : value);
				}
			}

			Object[] values = null;
			SetClause clause = null;

			int counter = 0;
			StoreJson annot = row.getClass().getAnnotation(StoreJson.class);
			// With StoreJson the json value takes index 0 and the SET clause starts with it, so
			// the flattened columns follow from index 1.
			if (annot != null) {
				clause = SetClause.set("json").eq("? FORMAT JSON");
				values = new Object[fields.size() + 1];
				values[counter++] = ObjectUtil.toJson(row);
			} else {
				values = new Object[fields.size()];
			}
			for (String key : fields.keySet()) {
				if (clause == null) {
					clause = SetClause.set(key).eq(Q_MARK);
				} else {
					clause.and(key).eq(Q_MARK);
				}
				// counter continues after the json slot; for example, json plus fields a and b
				// fill values [json, a, b], in the same order as the SET clause.
				values[counter++] = fields.get(key);
			}

			if (args != null && args.length > 0) {
				// Predicate arguments are appended after the SET values because the where
				// placeholders follow them in the statement: [json,a,b] plus an id gives
				// [json,a,b,id].
				Object[] params = Arrays.copyOf(values, values.length + args.length);
				System.arraycopy(args, 0, params, values.length, args.length);
				values = params;
			}

			String query = String.format(UPDATE_SQL, rel, clause.build(), predicate != null ? predicate.build() : "");
			LOGGER.trace("Query:{}", query);
			return update(query, values);

		} catch (PersistenceException e) {
			// Already wrapped, so it is rethrown without adding another layer.
			throw e;
		} catch (Exception e) {
			LOGGER.error("Exception caught: {}", e.getMessage());
			throw new PersistenceException(e);
		}
	}

	// update will throw exception when stmt execution fails
	protected <T> int update(String sql, Object... args) throws PersistenceException {
		// Try-with-resources closes the statement and the connection even when execution fails.
		try (java.sql.Connection conn = getConnection();
				java.sql.PreparedStatement ps = preparedStatemnt(conn, sql, args)) {
			return ps.executeUpdate();
		} catch (Exception e) {
			throw new PersistenceException(e);
		}
	}

	public <T> int delete(Class<T> clz, WhereClause predicate, Object... args) throws PersistenceException {
		Objects.requireNonNull(clz, "clz is null");

		try {
			Relation relAnnot = clz.getAnnotation(Relation.class);
			Objects.requireNonNull(relAnnot, "relation annotation is null");
			String rel = relAnnot.value();
			assert !StringUtil.isBlank(rel) : "relation name is blank";

			// A null predicate produces DELETE with no where clause, which removes every row of
			// the table.
			String query = String.format(DELETE_SQL, rel, predicate != null ? predicate.build() : "");
			LOGGER.trace("Query:{}", query);
			return update(query, args);

		} catch (PersistenceException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("Exception caught: {}", e.getMessage());
			throw new PersistenceException(e);
		}
	}

	protected List<String> queryForString(String query, Object... args) throws PersistenceException {
		// Reads column 1 of each row; JDBC column indexes start at 1.
		return query(rs -> rs.getString(1), query, args);
	}

	protected List<Integer> queryForInt(String query, Object... args) throws PersistenceException {
		return query(rs -> rs.getInt(1), query, args);
	}

	protected List<Boolean> queryForBoolean(String query, Object... args) throws PersistenceException {
		return query(rs -> rs.getBoolean(1), query, args);
	}

	protected <T> List<T> query(FunctionWithThrows<ResultSet, T> f, String query, Object... args)
			throws PersistenceException {
		try (java.sql.Connection conn = getConnection();
				java.sql.PreparedStatement ps = preparedStatemnt(conn, query, args);
				java.sql.ResultSet rs = ps.executeQuery()) {
			List<T> result = new ArrayList<>();
			// f is called once per row after next() has positioned the cursor, so f must not move
			// the cursor itself.
			while (rs.next()) {
				result.add(f.apply(rs));
			}
			return result;
		} catch (Exception ex) {
			LOGGER.error("Exception caught: {}", ex.getMessage());
			throw new PersistenceException(ex);
		}
	}

	protected java.sql.PreparedStatement preparedStatemnt(java.sql.Connection con, String sql, Object... args)
			throws SQLException {
		java.sql.PreparedStatement ps = con.prepareStatement(sql);
		if (args != null && args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				// setObject indexes are 1-based, so args[0] binds to the first ?.
				ps.setObject(i + 1, args[i]);
			}
		}

		return ps;
	}
}
