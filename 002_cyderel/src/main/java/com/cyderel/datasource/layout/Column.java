/*
 * Mutable metadata for one table column, with name, JDBC type, type name, size, nullability,
 * default, auto-increment and primary-key flags; Lombok generates accessors, equals, hashCode,
 * toString and a builder.
 */
package com.cyderel.datasource.layout;

import java.sql.JDBCType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor
public class Column {

    private String name;
    private JDBCType jdbcType;
    private String typeName;
    private int size;
    private boolean nullable;
    private String def;
    private boolean autoIncrement;
    private boolean isPrimary;


}
