/*
 * Describes the ElasticSearch product for DatasourceProduct: display name, JDBC driver class,
 * pooling allowed, and a new JdbcConnectionFactory on each call. It reports no default-schema
 * support and does not override getInstruction, so every instruction request throws
 * UnsupportedOperationException.
 */
package com.cyderel.query;

import com.cyderel.datasource.connection.DatasourceConnection;
import com.cyderel.datasource.connection.DatasourceConnectionFactory;
import com.cyderel.datasource.connection.JdbcConnectionFactory;

public class ElasticSearchProperties extends BaseDatasourceProperties {

    private static final String PRODUCT_NAME = "ElasticSearch";
    private static final String DRIVER_CLASS = "org.elasticsearch.xpack.sql.jdbc.EsDriver";

    /**
     * Package-private, so the DatasourceProduct constant is the usual instance.
     */
    ElasticSearchProperties() {
        super(PRODUCT_NAME, DRIVER_CLASS);
    }

    @Override
    public boolean defaultSchemaSupport() {
        return false;
    }

    @Override
    public boolean isConnectionPoolingSupported() {
        return true;
    }

    @Override
    public DatasourceConnectionFactory<? extends DatasourceConnection> getConnectionFactory() {
        return new JdbcConnectionFactory();
    }
}
