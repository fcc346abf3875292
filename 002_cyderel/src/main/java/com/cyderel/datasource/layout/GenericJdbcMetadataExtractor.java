/*
 * Fallback extractor for any JDBC source, adding only a system catalog list to the caching
 * superclass. Schema discovery and table queries are inherited unchanged.
 */
package com.cyderel.datasource.layout;

import com.cyderel.datasource.connection.DatasourceConnection;
import com.cyderel.datasource.connection.DelegatingConnection;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericJdbcMetadataExtractor extends LayoutCachingSchemaMetadataExtractor {

    private static final Logger LOGGER = LoggerFactory.getLogger(GenericJdbcMetadataExtractor.class);
    /**
     * Names returned by getSystemCatalogs, for whatever inherited logic reads it.
     */
    private static final String[] SYSTEM_CATALOGS = new String[]{
            "information_schema",
            "performance_schema",
            "mysql"
    };

    public GenericJdbcMetadataExtractor(DelegatingConnection<? extends DatasourceConnection> conn) {
        super(conn);
    }

    @Override
    public String[] getSystemCatalogs() {
        LOGGER.trace("System catalogs are {}", Arrays.toString(SYSTEM_CATALOGS));
        return SYSTEM_CATALOGS;
    }

}
