/*
 * Contract for reading a datasource's structure: per-schema tables and views, all schemas, and a
 * whole layout whose boolean overload chooses a cached or a rebuilt copy.
 */
package com.cyderel.datasource.layout;

import java.sql.SQLException;
import java.util.Set;

public interface MetadataExtractor {

    public String getConnectionId();

    public String getDatasourceId();

    public Set<DatabaseSchema> getSchemaList() throws SQLException;

    public DatabaseLayout getDatabaseLayout() throws SQLException;

    public DatabaseLayout getDatabaseLayout(boolean stale) throws SQLException;

    public Set<DataTable> getViews(String schema) throws SQLException;

    public Set<DataTable> getTables(String schema) throws SQLException;
}
