/*
 * Schema-based extractor whose schemas come from getSchemas with the listed names dropped; tables
 * and columns use the schema slot through the inherited lookups.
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

public class OrientMetadataExtractor extends LayoutCachingSchemaMetadataExtractor {
    private static final Logger LOGGER = LoggerFactory.getLogger(OrientMetadataExtractor.class);
    public OrientMetadataExtractor(DelegatingConnection<? extends DatasourceConnection> conn) {
        super(conn);
    }

    /**
     * Exact, case-sensitive match against the schema names the driver reports.
     */
    private final static String[] SYSTEM_CATALOGS = new String[]{"information_schema", "performance_schema", "mysql"};

    public String[] getSystemCatalogs() {
        LOGGER.trace("System catalogs are {}", Arrays.toString(SYSTEM_CATALOGS));
        return SYSTEM_CATALOGS;
    }

    @Override
    protected Set<DatabaseSchema> getSchemas(DatabaseMetaData meta) throws SQLException {
        // Makes the same call as the inherited getSchemas, so the result matches the parent's
        // default.
        return extractSchemas(meta, getSystemCatalogs());
    }
}
