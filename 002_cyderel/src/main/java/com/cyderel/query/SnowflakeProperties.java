/*
 * Describes Snowflake to the query layer: its driver class, pooled JDBC connections from
 * JdbcConnectionFactory, a SELECT 1 validation statement, and no default-schema support, so
 * selectDefaultSchema rejects it with UnsupportedOperationException.
 */
package com.cyderel.query;

import com.cyderel.datasource.connection.DatasourceConnection;
import com.cyderel.datasource.connection.DatasourceConnectionFactory;
import com.cyderel.datasource.connection.JdbcConnectionFactory;

import java.util.Objects;

public class SnowflakeProperties extends BaseDatasourceProperties {
    
    private static final String PRODUCT_NAME = "Snowflake";
    private static final String DRIVER_CLASS = "net.snowflake.client.jdbc.SnowflakeDriver";

    private static final String VALIDATE_CONNECTION= "SELECT 1";

    SnowflakeProperties() {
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

        // Only VALIDATE_CONNECTION is answered here, ignoring args; SET_DEFAULT_SCHEMA and every
        // other type go to the base class.
        switch(type) {
            case VALIDATE_CONNECTION:
                return VALIDATE_CONNECTION;
            default:
                return super.getInstruction(type, args);
        }
    }
}
