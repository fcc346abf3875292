/*
 * Column lookup for drivers that model databases as catalogs: getColumns gets the name in its
 * catalog slot, and a null schema and null column pattern return every column of the table, which
 * readColumns turns into Column objects.
 */
package com.cyderel.datasource.layout;

import com.cyderel.datasource.connection.DatasourceConnection;
import com.cyderel.datasource.connection.DelegatingConnection;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public abstract class LayoutCachingCatalogMetadataExtractor extends LayoutCachingMetdataExtractor {

    public LayoutCachingCatalogMetadataExtractor(DelegatingConnection<? extends DatasourceConnection> conn) {
        super(conn);
    }
    @Override
    protected List<Column> extractTableColumns(DatabaseMetaData meta, String catalog, String tableName) throws SQLException {
        try (ResultSet rs = meta.getColumns(catalog, null, tableName, null)) {
            return readColumns(rs);
        }
    }
}
