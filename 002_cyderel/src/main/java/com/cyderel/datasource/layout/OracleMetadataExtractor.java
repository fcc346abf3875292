/*
 * Reads Oracle structure schema by schema, with no catalog anywhere. Schemas come straight from
 * getSchemas, minus a fixed list of system owners. Each schema's tables come from getTables with
 * the schema name, and each table's columns come from getColumns. Columns are read here instead of
 * through readColumns so that three Oracle type codes can be rewritten before the JDBCType lookup.
 * The overridden getSchemaList keeps the inherited order: schemas, then tables, then columns per
 * table.
 */
package com.cyderel.datasource.layout;

import com.cyderel.common.NamedEntity;
import com.cyderel.common.util.CollectionUtil;
import com.cyderel.datasource.connection.DatasourceConnection;
import com.cyderel.datasource.connection.DelegatingConnection;

import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleMetadataExtractor extends LayoutCachingSchemaMetadataExtractor {
    private static final Logger LOGGER = LoggerFactory.getLogger(OracleMetadataExtractor.class);

    public OracleMetadataExtractor(DelegatingConnection<? extends DatasourceConnection> conn) {
        super(conn);
    }


    /**
     * Schema names left out of the layout, matched exactly and case-sensitively against the
     * getSchemas output.
     */
    private final static String[] SYSTEM_CATALOGS = new String[]{
            "CTXSYS", "MDSYS", "OUTLN", "SYS", "SYSTEM", "XDB",
            "APEX_PUBLIC_USER", "APEX_040000", "XS$NULL"
    };

    @Override
    public String[] getSystemCatalogs() {
        LOGGER.trace("System catalogs are {}", Arrays.toString(SYSTEM_CATALOGS));
        return SYSTEM_CATALOGS;
    }

    /**
     * Calls extractSchemas directly instead of going through getSchemas, and logs one info line
     * for each schema it fills.
     */
    @Override
    public Set<DatabaseSchema> getSchemaList() throws SQLException {
        DatabaseMetaData meta = conn.getMetadata();
        Set<DatabaseSchema> schemas = extractSchemas(meta, getSystemCatalogs());
        LOGGER.trace("Catalogs found: {}", schemas);
        if (!CollectionUtil.isNullOrEmpty(schemas)) {
            for (DatabaseSchema schema : schemas) {
                LOGGER.info("Extract schema : {} table details", schema.getName());
                Set<DataTable> tables = extractDataTables(meta, schema, TABLE_TYPES, true);
                schema.setDataTables(tables);
            }
        }
        return schemas;
    }

    /**
     * Ignores catalogs entirely: the no-argument getSchemas lists every schema the driver reports,
     * and each one not in the filter becomes a DatabaseSchema that holds only its name.
     */
    @Override
    protected Set<DatabaseSchema> extractSchemas(DatabaseMetaData meta, String[] filter) throws SQLException {
        Set<DatabaseSchema> schemas = new HashSet<>();
        try (ResultSet rs = meta.getSchemas()) {
            while (rs.next()) {
                String schema = rs.getString(COLUMN_SCHEMA);
                if (!ArrayUtils.contains(filter, schema)) {
                    schemas.add(new DatabaseSchema(schema));
                }
            }
        }
        return schemas;
    }

    /**
     * Same steps as the inherited version but with Oracle's own table query; the table result set
     * is read in full and closed before any column query runs.
     */
    @Override
    public Set<DataTable> extractDataTables(DatabaseMetaData meta, NamedEntity schema, String[] tableTypes, boolean extractColumns) throws SQLException {
        ResultSet rs = meta.getTables(null, schema.getName(), null, tableTypes);
        Set<DataTable> tables = new HashSet<>();
        while (rs.next()) {
            tables.add(new DataTable(rs.getString(COLUMN_TABLE), schema.getName()));
        }
        rs.close();
        // Columns are fetched per table, one getColumns query for each.
        if (extractColumns && !CollectionUtil.isNullOrEmpty(tables)) {
            for (DataTable dt : tables) {
                List<Column> cols = extractTableColumns(meta, schema.getName(), dt.getName());
                dt.setColumns(cols);
            }
        }
        return tables;
    }

    /**
     * Reads each getColumns row as readColumns does, except that the type code first passes
     * through the remap below.
     */
    @Override
    public List<Column> extractTableColumns(DatabaseMetaData meta, String schema, String tableName) throws SQLException {
        // Oracle has no catalogs: the schema name narrows the search through the schema argument.
        ResultSet rs = meta.getColumns(null, schema, tableName, null);
        List<Column> cols = new ArrayList<>();
        while (rs.next()) {
            String def = rs.getString(COLUMN_COLUMN_DEF);
            int dataType = rs.getInt(COLUMN_DATA_TYPE);
            String name = rs.getString(COLUMN_COLUMN_NAME);

            /* Oracle-specific type codes unknown to JDBCType.valueOf:
             * 101 is mapped to NUMERIC, -101 and -102 are mapped to TIMESTAMP
             */
            if (dataType == 101) {
                // getVendorTypeNumber of a JDBCType is its java.sql.Types code, here 2, so
                // jdbcType below returns NUMERIC.
                dataType = JDBCType.NUMERIC.getVendorTypeNumber();
            } else if (dataType == -101 || dataType == -102) {
                // Both codes become Types.TIMESTAMP, 93; for example, -102 becomes 93 and then
                // TIMESTAMP.
                dataType = JDBCType.TIMESTAMP.getVendorTypeNumber();
            }
            // any other vendor-specific code, such as 100 for BINARY_FLOAT, reads as OTHER
            JDBCType type = jdbcType(dataType);
            String typeName = rs.getString(COLUMN_TYPE_NAME);
            // A NULL size reads as 0, and only "YES" makes the column nullable, as in readColumns.
            int size = rs.getInt(COLUMN_COLUMN_SIZE);
            String isNullable = rs.getString(COLUMN_IS_NULLABLE);
            Column col = Column.builder().name(name).jdbcType(type).typeName(typeName).size(size).def(def).nullable("YES".equals(isNullable)).build();
            cols.add(col);
        }
        rs.close();
        return cols;
    }
}
