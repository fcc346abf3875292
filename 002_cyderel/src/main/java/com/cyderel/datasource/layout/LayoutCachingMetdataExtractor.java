/*
 * Adds a process-wide layout cache and the walk from schemas to tables on top of the JDBC base.
 * getDatabaseLayout first looks in the cache by datasource id. On a miss, or when the cache is
 * bypassed, it builds the layout: getSchemas lists schemas, each schema gets its tables with
 * columns, and the result is stored under that key. The cache is a static Guava cache shared by
 * every instance of every subclass, so extractors on different connections to one datasource share
 * one entry. Subclasses supply the system catalogs to drop and may override getSchemas and column
 * lookup.
 */
package com.cyderel.datasource.layout;

import com.cyderel.common.NamedEntity;
import com.cyderel.common.config.ConfigKeys;
import com.cyderel.common.config.Configuration;
import com.cyderel.common.util.CollectionUtil;
import com.cyderel.datasource.connection.DatasourceConnection;
import com.cyderel.datasource.connection.DelegatingConnection;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LayoutCachingMetdataExtractor extends JdbcMetadataExtractor {

    private static final Logger LOGGER = LoggerFactory.getLogger(LayoutCachingMetdataExtractor.class);


    /**
     * Defaults: an entry expires this many seconds after it is written unless configuration sets
     * another rate, and Guava evicts entries once the count nears this maximum size.
     */
    private static final int LAYOUT_CACHE_REFRESH_RATE = 3600;
    private static final int LAYOUT_CACHE_MAX_SIZE = 1000;

    private static final Cache<String, DatabaseLayout> layoutCache;

    static {
        LOGGER.trace("Initializing database layout cache");
        // Read once when the class loads, so later changes to the setting are not seen by this
        // cache.
        int refreshRate = Configuration.instance().getInt(ConfigKeys.DATASOURCE_LAYOUT_CACHE_REFRESH_RATE, LAYOUT_CACHE_REFRESH_RATE);
        LOGGER.info("Initializing layout cache with maxSize {} and refreshRate {}", LAYOUT_CACHE_MAX_SIZE, refreshRate);
        // Reads do not extend an entry's life: refreshRate seconds after its put the entry is
        // gone, and the next call rebuilds the layout.
        layoutCache = CacheBuilder.newBuilder()
                .expireAfterWrite(refreshRate, TimeUnit.SECONDS)
                .maximumSize(LAYOUT_CACHE_MAX_SIZE)
                .build();
    }


    public LayoutCachingMetdataExtractor(DelegatingConnection<? extends DatasourceConnection> conn) {
        super(conn);
    }

    @Override
    public final DatabaseLayout getDatabaseLayout() throws SQLException {
        return getDatabaseLayout(true);
    }

    private String getLayoutCacheKey() {
        return conn.getDatasourceId();
    }

    /**
     * Lists schemas through the overridable getSchemas, then fills each with its plain and
     * temporary tables, columns included; views are not part of it. An empty schema set is
     * returned as it is.
     */
    public Set<DatabaseSchema> getSchemaList() throws SQLException {
        DatabaseMetaData meta = conn.getMetadata();
        Set<DatabaseSchema> schemas = getSchemas(meta);
        LOGGER.trace("Schema found: {}", schemas);
        if (!CollectionUtil.isNullOrEmpty(schemas)) {
            for (DatabaseSchema s : schemas) {
                Set<DataTable> tables = extractDataTables(meta, s, TABLE_TYPES);
                s.setDataTables(tables);
            }
        }
        return schemas;
    }

    public abstract String[] getSystemCatalogs();


    /**
     * Default treats schemas as the top level and drops the system catalog names from the schema
     * names; catalog-based drivers override this.
     */
    protected Set<DatabaseSchema> getSchemas(DatabaseMetaData meta) throws SQLException {
        return extractSchemas(meta, getSystemCatalogs());
    }


    /**
     * Unlike the layout, these listings always query the database and never touch the cache.
     */
    public final Set<DataTable> getViews(String schema) throws SQLException {
        Set<DataTable> views = extractDataTables(conn.getMetadata(), new NamedEntity(schema), VIEW_TYPES, true);
        LOGGER.trace("Views found: {}", views);
        return views;
    }

    public final Set<DataTable> getTables(String schema) throws SQLException {
        Set<DataTable> tables = extractDataTables(conn.getMetadata(), new NamedEntity(schema), TABLE_TYPES, true);
        LOGGER.trace("Tables found: {}", tables);
        return tables;
    }

    private DatabaseLayout getDatabaseLayoutFromCache() {
        String key = getLayoutCacheKey();
        LOGGER.trace("Querying database layout cache for key {}", key);
        DatabaseLayout layout = layoutCache.getIfPresent(key);
        if (layout != null) {
            LOGGER.debug("Layout found in cache for key {}", key);
            LOGGER.trace("Database layout found in cache: {}", layout);
            return layout;
        }
        LOGGER.debug("Database layout not found in cache");
        return null;
    }

    /**
     * stale=true accepts a cached layout, while false skips the lookup, rebuilds the layout and
     * overwrites the cached entry. When no schema is found, nothing is cached and null is
     * returned, so the next call queries again. Example: two calls with true on one datasource
     * within the refresh period make one metadata walk.
     */
    public final DatabaseLayout getDatabaseLayout(boolean stale) throws SQLException {
        DatabaseLayout layout = null;
        if (stale) {
            layout = getDatabaseLayoutFromCache();
            LOGGER.trace("Found layout in cache: {}", layout != null);
        }
        if (layout == null) {
            LOGGER.debug("Generating database layout");
            Set<DatabaseSchema> schemaList = getSchemaList();
            if (!CollectionUtil.isNullOrEmpty(schemaList)) {
                layout = new DatabaseLayout(schemaList, null);
                cacheLayout(layout);
            } else {
                LOGGER.warn("Schema list is null");
            }

        }
        return layout;

    }

    /**
     * Reads a DatabaseMetaData.getColumns result into columns. A vendor-specific type code, not
     * one of java.sql.Types, reads as OTHER. Only "YES" counts as nullable, so "NO" and the empty
     * string for unknown both give false. A NULL COLUMN_SIZE reads as 0.
     */
    protected List<Column> readColumns(ResultSet rs) throws SQLException {
        List<Column> cols = new ArrayList<>();
        while (rs.next()) {
            String name = rs.getString(COLUMN_COLUMN_NAME);
            JDBCType type = jdbcType(rs.getInt(COLUMN_DATA_TYPE));
            String typeName = rs.getString(COLUMN_TYPE_NAME);
            int size = rs.getInt(COLUMN_COLUMN_SIZE);
            String isNullable = rs.getString(COLUMN_IS_NULLABLE);
            String def = rs.getString(COLUMN_COLUMN_DEF);
            Column col = Column.builder().name(name).jdbcType(type).typeName(typeName).size(size).def(def).nullable("YES".equals(isNullable)).build();
            cols.add(col);
        }
        return cols;
    }

    /**
     * The JDBCType of a java.sql.Types code; a vendor-specific code it does not list reads as OTHER.
     */
    protected static JDBCType jdbcType(int typeCode) {
        try {
            return JDBCType.valueOf(typeCode);
        } catch (IllegalArgumentException e) {
            return JDBCType.OTHER;
        }
    }

    /**
     * put replaces any earlier entry for this datasource and restarts its expiry clock.
     */
    private void cacheLayout(DatabaseLayout layout) {
        Objects.requireNonNull(layout, "layout is null");
        LOGGER.debug("Adding layout to cache for layout cache key {}", getLayoutCacheKey());
        layoutCache.put(getLayoutCacheKey(), layout);
        LOGGER.trace("Added layout {} to cache for layout cache key {}", layout, getLayoutCacheKey());
    }


}
