/*
 * Lists MySQL databases as catalogs: getSchemas walks getCatalogs and drops the system names, and
 * tables are requested with the database name as the catalog and a null schema. Columns are looked
 * up the same way through the catalog-based parent.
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

public class MySQLMetadataExtractor extends LayoutCachingCatalogMetadataExtractor {
    private static final Logger LOGGER = LoggerFactory.getLogger(MySQLMetadataExtractor.class);

    public MySQLMetadataExtractor(DelegatingConnection<? extends DatasourceConnection> conn) {
        super(conn);
    }

    /**
     * Has one more entry than MariaDB's list, since sys is dropped too; matching is exact and
     * case-sensitive.
     */
    private final static String[] SYSTEM_CATALOGS = new String[]{"information_schema", "performance_schema", "mysql", "sys"};

    public String[] getSystemCatalogs() {
        LOGGER.trace("System catalogs are {}", Arrays.toString(SYSTEM_CATALOGS));
        return SYSTEM_CATALOGS;
    }

    @Override
    protected Set<DatabaseSchema> getSchemas(DatabaseMetaData meta) throws SQLException {
        return extractCatalogs(meta, getSystemCatalogs());
    }

    @Override
    protected ResultSet getTableResultSet(DatabaseMetaData meta, NamedEntity schema, String[] tableTypes) throws SQLException {
        // "%" matches every table, and the types array limits the rows to tables or to views.
        return meta.getTables(schema.getName(), null, "%", tableTypes);
    }

}
