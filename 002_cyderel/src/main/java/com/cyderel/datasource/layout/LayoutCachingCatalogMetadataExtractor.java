package com.cyderel.datasource.layout;

import com.cyderel.datasource.connection.DatasourceConnection;
import com.cyderel.datasource.connection.DelegatingConnection;

import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * For drivers that expose databases as catalogs. Column lookups pass the name as the catalog
 * argument with a null schema.
 */
public abstract class LayoutCachingCatalogMetadataExtractor extends LayoutCachingMetdataExtractor {

    public LayoutCachingCatalogMetadataExtractor(DelegatingConnection<? extends DatasourceConnection> conn) {
        super(conn);
    }
    @Override
    protected List<Column> extractTableColumns(DatabaseMetaData meta, String catalog, String tableName) throws SQLException {
        List<Column> cols = new ArrayList<>();
        try (ResultSet rs = meta.getColumns(catalog, null, tableName, null)) {
            while (rs.next()) {
                String name = rs.getString(COLUMN_COLUMN_NAME);
                JDBCType type;
                try {
                    type = JDBCType.valueOf(rs.getInt(COLUMN_DATA_TYPE));
                } catch (IllegalArgumentException e) {
                    // a vendor-specific type code, not one of java.sql.Types
                    type = JDBCType.OTHER;
                }
                String typeName = rs.getString(COLUMN_TYPE_NAME);
                int size = rs.getInt(COLUMN_COLUMN_SIZE);
                String isNullable = rs.getString(COLUMN_IS_NULLABLE);
                String def = rs.getString(COLUMN_COLUMN_DEF);
                // Only "YES" counts as nullable, so "NO" and the empty string for unknown both give
                // false. A NULL COLUMN_SIZE reads as 0.
                Column col = Column.builder().name(name).jdbcType(type).typeName(typeName).size(size).def(def).nullable("YES".equals(isNullable)).build();
                cols.add(col);
            }
        }
        return cols;
    }
}
