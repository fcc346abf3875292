/*
 * Brings an H2 store in line with a PersistenceModel at startup. resolveState stores the
 * connection pool and takes one CREATE TABLE IF NOT EXISTS statement per model relation from
 * H2SchemaGenerator. It then appends the ALTER and DROP statements that reviewAndUpdateDBModelDef
 * derives by reading the PUBLIC tables from JDBC metadata and comparing them with the model, and
 * runs every statement in order through execute. Tables in the store but absent from the model are
 * dropped, while tables only in the model are left to the create statements. The pool field is set
 * only by resolveState, so execute and the metadata read need it to have run first.
 */
package com.cyderel.persistence;

import com.cyderel.common.util.CollectionUtil;
import com.cyderel.datasource.layout.DataTableType;
import com.cyderel.persistence.PersistenceModel.Chars;
import com.cyderel.persistence.RelationDefinition.Field;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Is responsible for generating the initial state for h2 store
 *
 */
public class H2PersistenceStoreManager implements PersistenceStoreManager {

	/**
	 * Translates model data types to H2 types and, when metadata is read, H2 type names and column
	 * sizes back to model types.
	 */
	private final StoreDataTypeMapper<H2DataType.H2Type, H2DataType> mapper;

	private static final Logger LOGGER = LoggerFactory.getLogger(H2PersistenceStoreManager.class);

	private final SchemaGenerator schemaGenerator;

	private final PersistenceModel model;

	/**
	 * Assigned by resolveState and null until then.
	 */
	private JdbcConnectionPool h2ConPool;

	public H2PersistenceStoreManager(PersistenceModel model) {
		this.model = model;
		this.schemaGenerator = new H2SchemaGenerator(this.model);
		this.mapper = new H2DataTypeMapper();
	}

	/**
	 * 
	 * Builds the initial store state
	 * 
	 * @throws SchemaGenerationException
	 * @throws SQLException
	 * 
	 */
	@Override
	public void resolveState(JdbcConnectionPool h2ConPool) throws SchemaGenerationException, SQLException {
		LOGGER.info("bootstraping persistence store from persistence model {}", this.model);
		this.h2ConPool = h2ConPool;
		// The create statements head the list, so they run before any ALTER or DROP.
		final List<String> ddls = this.schemaGenerator.generate();
		// Computed before any create statement runs, so tables the creates are about to add are
		// not in the store yet and yield no alter statements.
		List<String> alterDefn = reviewAndUpdateDBModelDef();
		LOGGER.info("there are {} alter definitions", alterDefn.size());
		LOGGER.warn("Alter DDL Definitions: {}", alterDefn);
		ddls.addAll(alterDefn);
		if (CollectionUtil.isNullOrEmpty(ddls)) {
			LOGGER.error("there are no definitions found");
			throw new SchemaGenerationException("zero definitions found");
		}
		LOGGER.info("there are {} store definitions", ddls.size());
		LOGGER.info("Definitions found: {}", ddls);
		// Each statement runs on its own pooled connection, and the first SQLException leaves the
		// loop, so the statements after it are not run.
		for (String ddl : ddls) {
			execute(ddl);
		}
	}

	/**
	 * 
	 * Builds the statements needed to bring the existing store in line with the model.
	 * 
	 */
	public List<String> reviewAndUpdateDBModelDef() throws SQLException {
		final List<RelationDefinition> existingDBRelDef = getAllExistingDBRelationDefinition();
		final List<RelationDefinition> newDBRelDef = model.getAllRelationDefinitions();
		return compareRelationDefinition(existingDBRelDef, newDBRelDef);

	}

	/**
	 * 
	 * Compares the existing db model def with the new db model def and returns the
	 * statements that turn the former into the latter
	 * 
	 */

	public List<String> compareRelationDefinition(List<RelationDefinition> existingDBRelDef,
			List<RelationDefinition> newDBRelDef) {
		final ArrayList<String> queries = new ArrayList<>();
		// Only tables already in the store are visited: one with no model relation of the same
		// name, ignoring case, gets a DROP TABLE IF EXISTS, and a matched one gets column-level
		// ALTERs.
		for (RelationDefinition existingDBDef : existingDBRelDef) {
			RelationDefinition newDBDef = searchNewDBRelDef(existingDBDef.getName(), newDBRelDef);
			if (newDBDef == null) {
				LOGGER.warn("removing table {}", existingDBDef.getName());
				queries.add(buildDeleteTableStatement(existingDBDef.getName()));

			} else {
				List<String> updateStatement = buildUpdateTableStatement(existingDBDef, newDBDef);
				if (updateStatement != null) {
					queries.addAll(updateStatement);
				}
			}
		}
		return queries;
	}

	/**
	 * Emits ALTER statements in two passes: first over the store's columns, dropping those missing
	 * from the model and adjusting primary key, nullability and type of matched ones, then over
	 * the model's fields to add the columns the store lacks. For example, a matched column that
	 * turns non-nullable in table T gives ALTER TABLE T ALTER C SET NOT NULL.
	 */
	private List<String> buildUpdateTableStatement(RelationDefinition existingDBDef, RelationDefinition newDBDef) {
		LOGGER.info("New DEF :{}", newDBDef);
		LOGGER.info("Existing DEF :{}", existingDBDef);
		List<String> statements = new ArrayList<>();
		List<Field> existingFields = existingDBDef.getFields();
		List<Field> newFields = newDBDef.getFields();
		for (Field existingField : existingFields) {
			Field newField = searchField(existingField.getName(), newFields);

			if (newField == null) {
				LOGGER.info("Column does not exists in new definition, removing column {}", existingField.getName());
				statements.add("ALTER TABLE " + existingDBDef.getName() + " DROP COLUMN " + existingField
						.getName());
			} else {
				// A change in primary-key status either adds a single-column key on this field or
				// drops the table's whole primary key.
				if (existingField.isPrimaryKey() != newField.isPrimaryKey()) {
					if (newField.isPrimaryKey()) {
						statements.add("ALTER TABLE " + existingDBDef.getName() + " ADD PRIMARY KEY (" + newField
								.getName() + ")");

					} else {
						statements.add("ALTER TABLE " + existingDBDef.getName() + " DROP PRIMARY KEY");
					}
				}
				if (existingField.isNullable() != newField.isNullable()) {
					String status = "NULL";
					if (!newField.isNullable()) {
						status = "NOT " + status;
					}
					statements.add("ALTER TABLE " + existingDBDef.getName() + " ALTER " + newField.getName() + " SET " + status);
				}
				if (!compareDataType(existingField, newField)) {
					// Chars types get their length appended, e.g. Chars(64) becomes the mapped
					// type name followed by "(64)"; Decimal types their precision and scale.
					String dataType = mapper.map(newField.getDataType()).type().name()
							+ H2SchemaGenerator.typeArguments(newField.getDataType());
					statements.add("ALTER TABLE " + existingDBDef.getName() + " ALTER COLUMN " + newField.getName() + " SET DATA TYPE " + dataType);
				}
			}

		}
		// A model field with no store column of that name is added in up to three statements: ADD
		// COLUMN with the type, then SET NOT NULL if the field is required, then ADD PRIMARY KEY
		// if it is a key.
		for (Field newField : newFields) {
			Field existingField = searchField(newField.getName(), existingFields);
			if (existingField == null) {

				String status = " NULL";
				if (!newField.isNullable()) {
					status = " NOT" + status;
				}
				String dataType = mapper.map(newField.getDataType()).type().name()
						+ H2SchemaGenerator.typeArguments(newField.getDataType());
				statements.add("ALTER TABLE " + existingDBDef.getName() + " ADD COLUMN " + newField.getName() + " " + dataType);
				if (status.equalsIgnoreCase(" NOT NULL")) {
					statements.add("ALTER TABLE " + existingDBDef.getName() + " ALTER COLUMN " + newField.getName() + " SET " + status);
				}
				if (newField.isPrimaryKey()) {
					statements.add("ALTER TABLE " + existingDBDef.getName() + " ADD PRIMARY KEY (" + newField.getName() + ")");
				}
			}
		}
		return statements;
	}

	/**
	 * Two fields match when their type kinds are equal and, for Chars, their lengths are equal
	 * too; Chars(32) against Chars(64) differs, so the caller emits SET DATA TYPE.
	 */
	private boolean compareDataType(Field existingField, Field newField) {
		if (existingField.getDataType().type().equals(newField.getDataType().type())) {
			if (existingField.getDataType() instanceof Chars) {
				Chars existingCharDatatype = (Chars) existingField.getDataType();
				Chars newCharDatatype = (Chars) newField.getDataType();
				return existingCharDatatype.getLength() == newCharDatatype.getLength();
			}
			return true;
		} else
			return false;

	}

	/**
	 * Linear lookup by name ignoring case that returns the first match or null; model field id
	 * matches store column ID.
	 */
	private Field searchField(String name, List<Field> fields) {
		for (Field field : fields) {
			if (field.getName().equalsIgnoreCase(name))
				return field;
		}
		return null;
	}

	private String buildDeleteTableStatement(String tableName) {
		return "DROP TABLE IF EXISTS " + tableName;
	}

	/**
	 * Same case-insensitive lookup as searchField, over relation names, giving null when the store
	 * table has no model counterpart.
	 */
	private RelationDefinition searchNewDBRelDef(String name, List<RelationDefinition> DBRelDef) {
		for (RelationDefinition def : DBRelDef) {
			if (name.equalsIgnoreCase(def.getName())) {
				return def;
			}
		}
		return null;
	}

	/**
	 * 
	 * Execute the given store command in the store command context.
	 * 
	 */
	@Override
	public boolean execute(String statement) throws SQLException {
		Objects.requireNonNull(statement, "statement is null");
		// The connection and statement are closed on both success and failure. A failing statement
		// is logged and the exception is rethrown.
		try (Connection con = h2ConPool.getConnection(); Statement st = con.createStatement()) {
			return st.execute(statement);
		} catch (SQLException e) {
			LOGGER.error("Exception caught while executing {}", statement);
			throw e;
		}
	}

	@Override
	public List<RelationDefinition> getAllExistingDBRelationDefinition() throws SQLException {
		// The connection goes back to the pool and the metadata result sets are closed.
		try (Connection con = this.h2ConPool.getConnection()) {
			DatabaseMetaData metaData = con.getMetaData();

			List<RelationDefinition> existingDBRelDef = new ArrayList<>();
			if (metaData != null) {
				// Only base tables of the PUBLIC schema are read; for each one its columns and
				// unique indexes are fetched to rebuild a RelationDefinition that the comparison
				// can set against the model.
				try (ResultSet rs = metaData.getTables(null, "PUBLIC", "%", new String[] { DataTableType.TABLE
						.val() })) {
					LOGGER.debug("Existing Table Found ");
					while (rs.next()) {
						// DB, Schema, NAme
						String schema = rs.getString(2);
						String tableName = rs.getString(3);
						LOGGER.info("DB:{} \t\t SCHEMA:{} \t\t TABLE:{}", rs.getString(1), schema, tableName);
						try (ResultSet columns = metaData.getColumns(null, schema, tableName, null);
								ResultSet keysResultSet = con.getMetaData().getIndexInfo(null, schema, tableName, true, false)) {

							List<String> uniqueKeysInTable = new ArrayList<>();
							List<String> primaryKeysInTable = new ArrayList<>();

							// A column counts as a primary key when the name of its unique index
							// contains PRIMARY_KEY; columns of other unique indexes go to the
							// second list.
							while (keysResultSet.next()) {
								String indexType = keysResultSet.getString("INDEX_NAME");
								if (indexType.contains("PRIMARY_KEY")) {
									primaryKeysInTable.add(keysResultSet.getString("COLUMN_NAME"));
								} else {
									uniqueKeysInTable.add(keysResultSet.getString("COLUMN_NAME"));
								}
							}

							List<Field> columnDef = new ArrayList<>();
							while (columns.next()) {
								// Each column's TYPE_NAME is resolved through valueOfOrDefault to
								// an H2Type and mapped together with COLUMN_SIZE back to a model
								// type, so compareDataType can compare it with the model's type.
								columnDef.add(Field
										.builder()
										.name(columns.getString("COLUMN_NAME"))
										.dataType(mapper.map(H2DataType.H2Type.valueOfOrDefault(columns
												.getString("TYPE_NAME")), columns.getInt("COLUMN_SIZE")))
										.nullable(isNullable(columns.getString("IS_NULLABLE")))
										.primaryKey(primaryKeysInTable.contains(columns
												.getString("COLUMN_NAME")))
										.build());
							}

							existingDBRelDef.add(RelationDefinition
									.builder()
									.name(tableName)
									.fields(columnDef)
									.build());
						}
					}
				}
			}
			return existingDBRelDef;
		}
	}

	/**
	 * JDBC reports IS_NULLABLE as YES, NO or an empty string, and only YES, in any letter case,
	 * counts as nullable.
	 */
	private boolean isNullable(String value) {
		return value.equalsIgnoreCase("YES");
	}

}
