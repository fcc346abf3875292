/*
 * Contract for a product's name, driver class, connection factory, pooling and default-schema
 * support, plus the SQL text for connection instructions. Implementations override getInstruction
 * for the types they handle and may use resolveInstruction to fill placeholders.
 */
package com.cyderel.query;

import com.cyderel.datasource.connection.DatasourceConnection;
import com.cyderel.datasource.connection.DatasourceConnectionFactory;

import java.util.Objects;

public interface DatasourceProperties {

    String getProductName();

    boolean defaultSchemaSupport();

    String getDriverClass();

    DatasourceConnectionFactory<? extends DatasourceConnection> getConnectionFactory();

    boolean isConnectionPoolingSupported();

    /**
     * Fallback for any instruction type a product does not handle; a null type fails with
     * NullPointerException before the unsupported error.
     */
    default String getInstruction(InstructionType type, String... args) {
        Objects.requireNonNull(type, "instruction type is null");
        throw new UnsupportedOperationException(
                "Instruction " + type.name() + " is not supported for " + this.getProductName());
    }

    /**
     * Replaces each %s in order, one per argument; for example, "USE %s" with {"sales"} gives "USE
     * sales". Surplus arguments change nothing, and with no arguments the placeholder stays in the
     * text.
     */
    default String resolveInstruction(String command, String... args) {
        for(String arg : args){
            command = command.replaceFirst("%s", arg);
        }
        return command;
    }

    public static enum InstructionType {
        SET_DEFAULT_SCHEMA,
        VALIDATE_CONNECTION
    }
}
