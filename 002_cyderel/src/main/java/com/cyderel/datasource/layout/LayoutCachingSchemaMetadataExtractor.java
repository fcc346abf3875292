package com.cyderel.datasource.layout;

import com.cyderel.datasource.connection.DatasourceConnection;
import com.cyderel.datasource.connection.DelegatingConnection;

import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class LayoutCachingSchemaMetadataExtractor extends LayoutCachingMetdataExtractor {

    public LayoutCachingSchemaMetadataExtractor(DelegatingConnection<? extends DatasourceConnection> conn) {
        super(conn);
    }

    @Override
    protected List<Column> extractTableColumns(DatabaseMetaData meta, String schema, String tableName) throws SQLException {
        List<Column> cols = new ArrayList<>();
        try (ResultSet rs = meta.getColumns(null, schema, tableName, null)) {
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
                Column col = Column.builder().name(name).jdbcType(type).typeName(typeName).size(size).def(def).nullable("YES".equals(isNullable)).build();
                cols.add(col);
            }
        }
        return cols;
    }
}
