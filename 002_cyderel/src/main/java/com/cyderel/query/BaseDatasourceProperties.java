/*
 * Holds the product name and driver class that every product properties subclass passes to this
 * constructor. Subclasses supply the remaining DatasourceProperties methods: schema support,
 * pooling, connection factory and instructions.
 */
package com.cyderel.query;

public abstract class BaseDatasourceProperties implements DatasourceProperties {

    private String productName;

    private String driverClass;

    public BaseDatasourceProperties(String productName, String driverClass) {
        this.productName = productName;
        this.driverClass = driverClass;
    }

    @Override
    public String getProductName() {
        return productName;
    }

    @Override
    public String getDriverClass() {
        return driverClass;
    }
}
