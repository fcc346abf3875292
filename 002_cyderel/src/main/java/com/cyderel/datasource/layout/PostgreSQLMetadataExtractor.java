package com.cyderel.datasource.layout;

import com.cyderel.datasource.connection.DatasourceConnection;
import com.cyderel.datasource.connection.DelegatingConnection;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgreSQLMetadataExtractor extends LayoutCachingSchemaMetadataExtractor {
    private static final Logger LOGGER = LoggerFactory.getLogger(PostgreSQLMetadataExtractor.class);

    public PostgreSQLMetadataExtractor(DelegatingConnection<? extends DatasourceConnection> conn) {
        super(conn);
    }

    private final static String[] SYSTEM_CATALOGS = new String[]{"pg_catalog"};

    public String[] getSystemCatalogs() {
        LOGGER.trace("System catalogs are {}", Arrays.toString(SYSTEM_CATALOGS));
        return SYSTEM_CATALOGS;
    }

    /**
     * One entry per schema of the connected database (the driver's schemas belong to it alone),
     * pg_catalog dropped; tables are then listed per schema and SET SEARCH_PATH finds the schema.
     */
    protected Set<DatabaseSchema> getSchemas(DatabaseMetaData meta) throws SQLException {
        return extractSchemas(meta, getSystemCatalogs());
    }
}
