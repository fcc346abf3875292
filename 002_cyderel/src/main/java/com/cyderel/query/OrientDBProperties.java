/*
 * Describes the OrientDB product for DatasourceProduct: display name, JDBC driver class, pooling
 * allowed, and a new JdbcConnectionFactory on each call. It reports no default-schema support.
 * VALIDATE_CONNECTION is its only instruction, so SET_DEFAULT_SCHEMA reaches the interface default
 * and throws UnsupportedOperationException.
 */
package com.cyderel.query;

import com.cyderel.datasource.connection.DatasourceConnection;
import com.cyderel.datasource.connection.DatasourceConnectionFactory;
import com.cyderel.datasource.connection.JdbcConnectionFactory;

import java.util.Objects;

public class OrientDBProperties extends BaseDatasourceProperties {

    private static final String PRODUCT_NAME = "OrientDB";
    private static final String DRIVER_CLASS = "com.orientechnologies.orient.jdbc.OrientJdbcDriver";

    private static final String VALIDATE_CONNECTION = "SELECT 1";

    /**
     * Package-private, so the DatasourceProduct constant is the usual instance.
     */
    OrientDBProperties() {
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

    @Override
    public String getInstruction(InstructionType type, String... args) {
        Objects.requireNonNull(type, "instruction type is null");
        switch (type) {
            case VALIDATE_CONNECTION:
                return VALIDATE_CONNECTION;
            default:
                return super.getInstruction(type, args);
        }
    }

}
