/*
 * Describes Vertica to the query layer: its driver class, pooled JDBC connections from
 * JdbcConnectionFactory, a SELECT 1 validation statement and a search_path command for the default
 * schema. Because defaultSchemaSupport is true, selectDefaultSchema goes on to check the layout
 * for the schema and asks getInstruction for that command.
 */
package com.cyderel.query;

import com.cyderel.datasource.connection.DatasourceConnection;
import com.cyderel.datasource.connection.DatasourceConnectionFactory;
import com.cyderel.datasource.connection.JdbcConnectionFactory;

import java.util.Objects;

public class VerticaProperties extends BaseDatasourceProperties {
    
    private static final String PRODUCT_NAME = "Vertica";
    private static final String DRIVER_CLASS = "com.vertica.jdbc.Driver";
    private static final String VALIDATE_CONNECTION= "SELECT 1";
    /**
     * Pattern whose %s slot is filled through resolveInstruction from the args passed to
     * getInstruction.
     */
    private static final String SET_TARGET_SCHEMA= "set search_path to %s";

    VerticaProperties() {
        super(PRODUCT_NAME, DRIVER_CLASS);
    }

    @Override
    public boolean defaultSchemaSupport() {
        return true;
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
        // Gives a null type a clear message; switching on a null enum would otherwise throw a bare
        // NullPointerException.
        Objects.requireNonNull(type, "instruction type is null");

        switch(type) {
            // Answering this type here lets selectDefaultSchema find a default-schema command for
            // Vertica datasources.
            case SET_DEFAULT_SCHEMA:
                return resolveInstruction(SET_TARGET_SCHEMA, args);
            case VALIDATE_CONNECTION:
                return VALIDATE_CONNECTION;
            default:
                return super.getInstruction(type, args);
        }
    }
}
