/*
 * Adapts the caching metadata extractor to an Elasticsearch connection through its JDBC metadata,
 * giving the system catalog names and sending schema discovery to the inherited extractSchemas.
 * The table query is the superclass's.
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

public class ElasticSearchMetadataExtractor extends LayoutCachingSchemaMetadataExtractor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticSearchMetadataExtractor.class);
    /**
     * Catalog names this extractor reports as system catalogs, used by getSchemas below.
     */
    private static final String[] SYSTEM_CATALOGS = new String[]{
            "information_schema",
            "performance_schema",
            "mysql"
    };

    public ElasticSearchMetadataExtractor(DelegatingConnection<? extends DatasourceConnection> conn) {
        super(conn);
    }

    @Override
    public String[] getSystemCatalogs() {
        LOGGER.trace("System catalogs are {}", Arrays.toString(SYSTEM_CATALOGS));
        return SYSTEM_CATALOGS;
    }

    @Override
    protected Set<DatabaseSchema> getSchemas(DatabaseMetaData meta) throws SQLException {
        // Delegates to extractSchemas with the system catalog list so those catalogs are handled
        // as system ones.
        return extractSchemas(meta, getSystemCatalogs());
    }

}
