/*
 * Column lookup for drivers that group tables by schema: getColumns gets the name in its schema
 * slot with a null catalog, and a null column pattern returns every column of the table, which
 * readColumns then reads.
 */
package com.cyderel.datasource.layout;

import com.cyderel.datasource.connection.DatasourceConnection;
import com.cyderel.datasource.connection.DelegatingConnection;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public abstract class LayoutCachingSchemaMetadataExtractor extends LayoutCachingMetdataExtractor {

    public LayoutCachingSchemaMetadataExtractor(DelegatingConnection<? extends DatasourceConnection> conn) {
        super(conn);
    }

    @Override
    protected List<Column> extractTableColumns(DatabaseMetaData meta, String schema, String tableName) throws SQLException {
        try (ResultSet rs = meta.getColumns(null, schema, tableName, null)) {
            return readColumns(rs);
        }
    }
}
