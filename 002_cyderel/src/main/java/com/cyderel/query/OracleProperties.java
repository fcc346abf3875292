/*
 * Describes the Oracle product for DatasourceProduct: display name, JDBC driver class, pooling
 * allowed, and a new JdbcConnectionFactory on each call. It reports default-schema support and
 * answers both instruction types. VALIDATE_CONNECTION gives a fixed query, and SET_DEFAULT_SCHEMA
 * fills a SET SCHEMA statement through resolveInstruction.
 */
package com.cyderel.query;

import com.cyderel.datasource.connection.DatasourceConnection;
import com.cyderel.datasource.connection.DatasourceConnectionFactory;
import com.cyderel.datasource.connection.JdbcConnectionFactory;

import java.util.Objects;

public class OracleProperties extends BaseDatasourceProperties {


    private static final String PRODUCT_NAME = "Oracle";
    private static final String DRIVER_CLASS = "oracle.jdbc.OracleDriver";

    private static final String VALIDATE_CONNECTION = "SELECT 1";
    /**
     * The placeholder is filled by resolveInstruction, so no String.format rules apply.
     */
    private static final String SET_TARGET_SCHEMA = "SET SCHEMA %s";

    OracleProperties() {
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
        Objects.requireNonNull(type, "instruction type is null");
        switch (type) {
            case SET_DEFAULT_SCHEMA:
                // For example, args {"SALES"} gives "SET SCHEMA SALES"; with no args the text
                // keeps its placeholder.
                return resolveInstruction(SET_TARGET_SCHEMA, args);
            case VALIDATE_CONNECTION:
                return VALIDATE_CONNECTION;
            default:
                return super.getInstruction(type, args);
        }
    }

}
