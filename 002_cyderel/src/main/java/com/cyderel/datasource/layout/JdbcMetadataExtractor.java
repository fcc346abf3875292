/*
 * Base of the metadata extractors: it reads JDBC DatabaseMetaData result sets into DatabaseSchema
 * and DataTable sets for the connection it wraps. Schema listing either walks catalogs and the
 * schemas under each kept catalog, or lists schemas directly, and the filter names are dropped at
 * both levels. Table listing asks getTableResultSet for one schema's table rows. When requested,
 * it then calls the subclass's extractTableColumns once per table, so a schema with N tables costs
 * N+1 metadata queries. Subclasses decide whether a name goes to JDBC as a catalog or as a schema.
 */
package com.cyderel.datasource.layout;

import com.cyderel.common.NamedEntity;
import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.StringUtil;
import com.cyderel.datasource.connection.DelegatingConnection;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JdbcMetadataExtractor implements MetadataExtractor {

    public static final Logger LOGGER = LoggerFactory.getLogger(JdbcMetadataExtractor.class);

    public static final String COLUMN_CATALOG = "TABLE_CAT";
    public static final String COLUMN_SCHEMA = "TABLE_SCHEM";
    public static final String COLUMN_TABLE = "TABLE_NAME";
    public static final String COLUMN_TABLE_TYPE = "TABLE_TYPE";
    public static final String COLUMN_COLUMN_NAME = "COLUMN_NAME";
    public static final String COLUMN_DATA_TYPE = "DATA_TYPE";
    public static final String COLUMN_TYPE_NAME = "TYPE_NAME";
    public static final String COLUMN_COLUMN_SIZE = "COLUMN_SIZE";
    public static final String COLUMN_IS_AUTOINCREMENT = "IS_AUTOINCREMENT";
    public static final String COLUMN_IS_NULLABLE = "IS_NULLABLE";
    public static final String COLUMN_COLUMN_DEF = "COLUMN_DEF";
    /**
     * Table types passed to getTables: plain and temporary tables for table listing, with views
     * kept in their own array for view listing.
     */
    public static final String[] TABLE_TYPES = {DataTableType.TABLE.val(), DataTableType.GLOBAL_TEMPORARY.val(), DataTableType.LOCAL_TEMPORARY.val()};
    public static final String[] VIEW_TYPES = {DataTableType.VIEW.val()};

    protected DelegatingConnection<?> conn;

    /**
     * Package-private, so only classes in this package can extend it; a null connection fails here
     * rather than at the first metadata call.
     */
    JdbcMetadataExtractor(DelegatingConnection<?> conn) {
        Objects.requireNonNull(conn, "Connection is null");
        this.conn = conn;
    }

    public String getConnectionId() {
        return conn.getConnectionId();
    }


    public String getDatasourceId() {
        return conn.getDatasourceId();
    }

    /**
     * Each catalog not in the filter becomes a DatabaseSchema holding its own schemas, filtered by
     * the same array. ArrayUtils.contains matches exactly and finds nothing in a null array, so a
     * null filter drops nothing.
     */
    protected Set<DatabaseSchema> extractCatalogs(DatabaseMetaData meta, String[] filter) throws SQLException {
        Set<DatabaseSchema> catalogs = new HashSet<>();
        try (ResultSet rs = meta.getCatalogs()) {
            while (rs.next()) {
                String cat = rs.getString(COLUMN_CATALOG);
                if (!ArrayUtils.contains(filter, cat)) {
                    DatabaseSchema catalog = new DatabaseSchema(cat);
                    catalog.setSchemaList(extractSchemas(meta, cat, filter));
                    catalogs.add(catalog);
                }
            }
        }
        return catalogs;

    }

    protected Set<DatabaseSchema> extractSchemas(DatabaseMetaData meta, String root, String[] filter) throws SQLException {
        Set<DatabaseSchema> schemas = new HashSet<>();
        // A blank root lists every schema the driver reports; a named root narrows getSchemas to
        // that catalog, and the null pattern leaves schema names unrestricted.
        try (ResultSet rs = StringUtil.isBlank(root) ? meta.getSchemas() : meta.getSchemas(root, null)) {
            while (rs.next()) {
                String schema = rs.getString(COLUMN_SCHEMA);
                if (!ArrayUtils.contains(filter, schema)) {
                    schemas.add(new DatabaseSchema(schema));
                }
            }
        }
        return schemas;

    }

    protected Set<DatabaseSchema> extractSchemas(DatabaseMetaData meta, String[] filter) throws SQLException {
        return extractSchemas(meta, null, filter);
    }


    protected Set<DataTable> extractDataTables(DatabaseMetaData meta, NamedEntity cat, String[] tableTypes) throws SQLException {
        return extractDataTables(meta, cat, tableTypes, true);
    }

    /**
     * Each table row becomes a DataTable tagged with the entity's name. The table result set is
     * closed before any column query opens.
     */
    protected Set<DataTable> extractDataTables(DatabaseMetaData meta, NamedEntity cat, String[] tableTypes, boolean extractColumns) throws SQLException {
        Set<DataTable> tables = new HashSet<>();
        try (ResultSet rs = getTableResultSet(meta, cat, tableTypes)) {
            while (rs.next()) {
                tables.add(new DataTable(rs.getString(COLUMN_TABLE), cat.getName()));
            }
        }
        if (extractColumns && !CollectionUtil.isNullOrEmpty(tables)) {
            LOGGER.trace("Extracting column details for catalog {}", cat);
            for (DataTable dt : tables) {
                List<Column> cols = extractTableColumns(meta, cat.getName(), dt.getName());
                dt.setColumns(cols);
            }
        }
        return tables;
    }

    /**
     * Implementations choose whether the middle argument narrows getColumns as a catalog or as a
     * schema.
     */
    abstract List<Column> extractTableColumns(DatabaseMetaData meta, String catalog, String tableName) throws SQLException;

    protected ResultSet getTableResultSet(DatabaseMetaData meta, NamedEntity schema, String[] tableTypes) throws SQLException {
        // By default the name is read as a schema with the catalog left null, and "%" matches
        // every table name.
        return meta.getTables(null, schema.getName(), "%", tableTypes);
    }
}
