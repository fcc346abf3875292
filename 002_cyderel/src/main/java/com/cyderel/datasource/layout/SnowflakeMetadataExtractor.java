/*
 * Extends LayoutCachingSchemaMetadataExtractor with a fixed list of system catalog names and makes
 * schema extraction pass that list to extractSchemas.
 */
package com.cyderel.datasource.layout;

import com.cyderel.datasource.connection.DatasourceConnection;
import com.cyderel.datasource.connection.DelegatingConnection;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Metadata extractor for Snowflakes
 *
 */
public class SnowflakeMetadataExtractor extends LayoutCachingSchemaMetadataExtractor {

	private static final Logger LOGGER = LoggerFactory.getLogger(SnowflakeMetadataExtractor.class);
	private static final String[] SYSTEM_CATALOGS = { "information_schema", "performance_schema", "mysql" };

	public SnowflakeMetadataExtractor(DelegatingConnection<? extends DatasourceConnection> conn) {
		super(conn);
	}

	/**
	 * Returns the shared static array itself, not a copy, so callers must treat it as read-only.
	 */
	@Override
	public String[] getSystemCatalogs() {
		LOGGER.trace("System catalogs are {}", Arrays.toString(SYSTEM_CATALOGS));
		return SYSTEM_CATALOGS;
	}

	/**
	 * Calls getSystemCatalogs instead of reading the field, so a subclass that overrides that
	 * method also changes which catalogs are passed here.
	 */
	@Override
	protected Set<DatabaseSchema> getSchemas(DatabaseMetaData meta) throws SQLException {
		return extractSchemas(meta, getSystemCatalogs());
	}
}
