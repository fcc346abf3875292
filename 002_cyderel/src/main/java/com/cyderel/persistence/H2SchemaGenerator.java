/*
 * Turns each relation of a PersistenceModel into an H2 CREATE TABLE IF NOT EXISTS statement, with
 * names in backquotes and column types taken from H2DataTypeMapper plus typeArguments. generate
 * builds one statement per relation in model order and fails when the model has none.
 * H2PersistenceStoreManager also uses typeArguments when it writes ALTER statements, so both
 * produce the same type text.
 */
package com.cyderel.persistence;

import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.StringUtil;
import com.cyderel.persistence.H2DataType.H2Type;
import com.cyderel.persistence.RelationDefinition.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * A h2 schema generator. Responsible for generating the h2 database schema from
 * given model.
 */
public class H2SchemaGenerator implements SchemaGenerator {

	private static final Logger LOGGER = LoggerFactory.getLogger(H2SchemaGenerator.class);

	private static final String SPACE = " ";

	private PersistenceModel model;

	private StoreDataTypeMapper<H2Type, H2DataType> mapper;

	public H2SchemaGenerator(PersistenceModel model) {
		Objects.requireNonNull(model, "persistence model is null");
		this.model = model;
		this.mapper = new H2DataTypeMapper();
	}

	@Override
	public List<String> generate() throws SchemaGenerationException {
		Objects.requireNonNull(model, "persistence model is null");
		LOGGER.info("Loading H2 schema from model: {}", this.model);
		// A null or empty list ends generation with an exception instead of an empty schema.
		final List<RelationDefinition> relDefs = this.model.getAllRelationDefinitions();
		if (CollectionUtil.isNullOrEmpty(relDefs)) {
			throw new SchemaGenerationException("There are no rel definition found");
		}
		final List<String> schema = new ArrayList<>();
		for (RelationDefinition rel : relDefs) {
			String ddl = buildCreateTableStatement(rel);
			LOGGER.debug("Generated DDL: {}", ddl);
			schema.add(ddl);
		}
		return schema;
	}

	/**
	 * What follows the mapped type name: a Chars type's length, e.g. "(64)", a Decimal type's
	 * precision and scale, e.g. "(10,2)", and nothing for any other type.
	 */
	static String typeArguments(PersistenceModel.DataType type) {
		if (type instanceof PersistenceModel.Chars) {
			return "(" + ((PersistenceModel.Chars) type).getLength() + ")";
		}
		if (type instanceof PersistenceModel.Decimal) {
			PersistenceModel.Decimal decimalType = (PersistenceModel.Decimal) type;
			return "(" + decimalType.getPrecision() + "," + decimalType.getScale() + ")";
		}
		return "";
	}

	@Override
	public String buildCreateTableStatement(RelationDefinition def) {
		final StringBuilder builder = new StringBuilder();
		builder
				.append("CREATE TABLE IF NOT EXISTS")
				.append(SPACE)
				.append(backQuotedValue(def.getName()))
				.append(SPACE)
				.append("(");
		// Each field yields its backquoted name, mapped type name, type arguments and, as flagged,
		// NOT NULL, PRIMARY KEY and UNIQUE, then a comma; a required key field id gives the quoted
		// id, its type, NOT NULL PRIMARY KEY and a comma.
		for (Field f : def.getFields()) {
			builder.append(SPACE).append(backQuotedValue(f.getName()));
			builder.append(SPACE).append(mapper.map(f.getDataType()).type().name());
			builder.append(typeArguments(f.getDataType()));
			if (!f.isNullable()) {
				builder.append(SPACE).append("NOT NULL");
			}
			if (f.isPrimaryKey()) {
				builder.append(SPACE).append("PRIMARY KEY");
			}
			if (f.isUnique()) {
				builder.append(SPACE).append("UNIQUE");
			}
			builder.append(",");
		}
		// The comma after the last field is removed before the closing parenthesis is added.
		return StringUtil.removeLastChar(builder).append(SPACE).append(")").toString();
	}

	private String backQuotedValue(String val) {
		return "`" + val + "`";
	}

	@Override
	public List<String> generate(boolean createIfNotExist) throws SchemaGenerationException {
		throw new UnsupportedOperationException();
	}

}
