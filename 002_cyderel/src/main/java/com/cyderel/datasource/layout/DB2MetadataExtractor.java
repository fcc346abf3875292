/*
 * Adapts the caching metadata extractor to a DB2 connection by naming the catalogs to treat as
 * system ones and routing schema discovery through the inherited extractSchemas. Table queries are
 * left to the superclass.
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

public class DB2MetadataExtractor extends LayoutCachingSchemaMetadataExtractor {

    private static final Logger LOGGER = LoggerFactory.getLogger(DB2MetadataExtractor.class);
    /**
     * Names returned by getSystemCatalogs and passed on as the system catalogs to exclude or mark
     * during schema extraction.
     */
    private static final String[] SYSTEM_CATALOGS = new String[]{
            "information_schema",
            "performance_schema",
            "mysql"
    };

    public DB2MetadataExtractor(DelegatingConnection<? extends DatasourceConnection> conn) {
        super(conn);
    }

    @Override
    public String[] getSystemCatalogs() {
        LOGGER.trace("System catalogs are {}", Arrays.toString(SYSTEM_CATALOGS));
        return SYSTEM_CATALOGS;
    }

    @Override
    protected Set<DatabaseSchema> getSchemas(DatabaseMetaData meta) throws SQLException {
        // Schemas come from the inherited extractSchemas, using the list above.
        return extractSchemas(meta, getSystemCatalogs());
    }

}
