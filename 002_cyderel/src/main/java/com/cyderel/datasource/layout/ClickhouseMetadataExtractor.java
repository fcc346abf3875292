/*
 * Adapts the shared caching metadata extractor to a ClickHouse connection by supplying the catalog
 * names to treat as system catalogs, a table query scoped to one schema, and schema discovery that
 * passes those names on. The connection goes straight to the superclass, which drives these
 * overrides.
 */
package com.cyderel.datasource.layout;

import com.cyderel.common.NamedEntity;
import com.cyderel.datasource.connection.DatasourceConnection;
import com.cyderel.datasource.connection.DelegatingConnection;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClickhouseMetadataExtractor extends LayoutCachingSchemaMetadataExtractor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClickhouseMetadataExtractor.class);
    /**
     * Catalog names handed to extractSchemas by getSchemas below as the set to treat as system
     * catalogs.
     */
    private static final String[] SYSTEM_CATALOGS = new String[]{
            "information_schema",
            "performance_schema",
            "mysql"
    };

    public ClickhouseMetadataExtractor(DelegatingConnection<? extends DatasourceConnection> conn) {
        super(conn);
    }

    @Override
    public String[] getSystemCatalogs() {
        LOGGER.trace("System catalogs are {}", Arrays.toString(SYSTEM_CATALOGS));
        return SYSTEM_CATALOGS;
    }

    @Override
    protected ResultSet getTableResultSet(DatabaseMetaData meta, NamedEntity schema, String[] tableTypes)
            throws SQLException {
        // A null catalog leaves the catalog unrestricted, the schema name narrows the search, and
        // "%" matches every table name, so the result holds all tables of the requested types in
        // that one schema.
        return meta.getTables(null, schema.getName(), "%", tableTypes);
    }

    @Override
    protected Set<DatabaseSchema> getSchemas(DatabaseMetaData meta) throws SQLException {
        // Schema discovery is the inherited extractSchemas, given this class's system catalog
        // list.
        return extractSchemas(meta, getSystemCatalogs());
    }

}
