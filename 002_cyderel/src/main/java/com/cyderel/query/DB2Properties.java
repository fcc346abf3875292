/*
 * Describes the DB2 product for DatasourceProduct: display name, JDBC driver class, pooling
 * allowed, and a new JdbcConnectionFactory on each call. It reports default-schema support and
 * answers both instruction types. VALIDATE_CONNECTION gives a fixed query, and SET_DEFAULT_SCHEMA
 * formats a schema name into a SET SCHEMA statement.
 */
package com.cyderel.query;

import com.cyderel.datasource.connection.DatasourceConnection;
import com.cyderel.datasource.connection.DatasourceConnectionFactory;
import com.cyderel.datasource.connection.JdbcConnectionFactory;

import java.util.Objects;

public class DB2Properties extends BaseDatasourceProperties {

    private static final String PRODUCT_NAME = "DB2";
    private static final String DRIVER_CLASS = "com.ibm.db2.jcc.DB2Driver";

    private static final String VALIDATE_CONNECTION = "SELECT 1";
    /**
     * Filled by String.format; for example, args {"SALES"} gives "SET SCHEMA SALES".
     */
    private static final String SET_TARGET_SCHEMA_CMD = "SET SCHEMA %s";

    DB2Properties() {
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
            case VALIDATE_CONNECTION:
                return VALIDATE_CONNECTION;
            case SET_DEFAULT_SCHEMA:
                // args must hold at least one value, or args[0] throws
                // ArrayIndexOutOfBoundsException; any further values are ignored.
                return String.format(SET_TARGET_SCHEMA_CMD, args[0]);
            default:
                return super.getInstruction(type, args);
        }
    }
}
