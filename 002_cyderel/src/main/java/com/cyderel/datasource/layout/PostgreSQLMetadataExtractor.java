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
     * Overrides the base getSchemas. It returns one entry per catalog, each holding its schemas,
     * and pg_catalog is dropped at both levels.
     */
    protected Set<DatabaseSchema> getSchemas(DatabaseMetaData meta) throws SQLException {
        return extractCatalogs(meta, getSystemCatalogs());
    }
}
