/*
 * Extends LayoutCachingSchemaMetadataExtractor with a fixed list of system catalog names. Unlike
 * SnowflakeMetadataExtractor, it does not override getSchemas, so schema loading is whatever the
 * superclass provides.
 */
package com.cyderel.datasource.layout;

import com.cyderel.datasource.connection.DatasourceConnection;
import com.cyderel.datasource.connection.DelegatingConnection;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Metadata extractor for Verticas
 *
 */
public class VerticaMetadataExtractor extends LayoutCachingSchemaMetadataExtractor {

	private static final Logger LOGGER = LoggerFactory.getLogger(VerticaMetadataExtractor.class);
	private static final String[] SYSTEM_CATALOGS = { "information_schema", "performance_schema", "mysql" };

	public VerticaMetadataExtractor(DelegatingConnection<? extends DatasourceConnection> conn) {
		super(conn);
	}

	/**
	 * Hands out the shared static array, not a copy, so callers must not modify it. Each call also
	 * logs the list at trace level.
	 */
	@Override
	public String[] getSystemCatalogs() {
		LOGGER.trace("System catalogs are {}", Arrays.toString(SYSTEM_CATALOGS));
		return SYSTEM_CATALOGS;
	}
}
