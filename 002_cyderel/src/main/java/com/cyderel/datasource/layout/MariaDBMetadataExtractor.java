/*
 * Joins the catalog-based column lookup to catalog-based schema and table listing, so a name found
 * by getCatalogs fills the catalog slot at every step: listing, tables and columns.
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

/**
 * MariaDB reports databases as catalogs, as MySQL does: the schemas are catalogs, minus MariaDB's
 * built-in ones, and table lookups pass the name as the catalog.
 */
public class MariaDBMetadataExtractor extends LayoutCachingCatalogMetadataExtractor {
    private static final Logger LOGGER = LoggerFactory.getLogger(MariaDBMetadataExtractor.class);

    public MariaDBMetadataExtractor(DelegatingConnection<? extends DatasourceConnection> conn) {
        super(conn);
    }

    /**
     * Compared by exact, case-sensitive match against the names getCatalogs returns, so a name in
     * different case stays in the layout.
     */
    private final static String[] SYSTEM_CATALOGS = new String[]{"information_schema", "performance_schema", "mysql"};

    public String[] getSystemCatalogs() {
        LOGGER.trace("System catalogs are {}", Arrays.toString(SYSTEM_CATALOGS));
        return SYSTEM_CATALOGS;
    }

    @Override
    protected Set<DatabaseSchema> getSchemas(DatabaseMetaData meta) throws SQLException {
        // extractCatalogs also calls getSchemas for each catalog it keeps and stores the result on
        // that catalog, filtered by the same names.
        return extractCatalogs(meta, getSystemCatalogs());
    }

    @Override
    protected ResultSet getTableResultSet(DatabaseMetaData meta, NamedEntity schema, String[] tableTypes) throws SQLException {
        return meta.getTables(schema.getName(), null, "%", tableTypes);
    }
}
