/*
 * Extends the id/name datasource reference with everything needed to connect: product, driver
 * overrides, pool settings, parser config, credential and JDBC URL, stored as JSON in the
 * datasources relation. Computed getters marked JsonIgnore work out the effective driver from
 * product defaults and overrides. The connection factory and product properties are read straight
 * from the product, so the product must be set before any of these is called.
 */
package com.cyderel.entity.datasource;

import com.cyderel.common.lang.Credential;
import com.cyderel.common.util.StringUtil;
import com.cyderel.common.util.UUIDGenerator;
import com.cyderel.datasource.connection.DatasourceConnection;
import com.cyderel.datasource.connection.DatasourceConnectionFactory;
import com.cyderel.persistence.Relation;
import com.cyderel.persistence.StoreJson;
import com.cyderel.query.DatasourceProduct;
import com.cyderel.query.DatasourceProperties;
import com.cyderel.query.SQLParserConfig;
import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * {@link Datasource} maintaining the {@link DatasourceRef} reference.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@Relation("datasources")
@StoreJson
public class Datasource extends DatasourceRef {

    private static final long serialVersionUID = 3881405273545829273L;

    private DatasourceProduct product;

    private DriverConfiguration driverSettings;

    private ConnectionSettings connectionSettings;

    private SQLParserConfig sqlParserConfigurations;

    private Credential credential;

    private String connnectionString;

    private boolean unrestrictedAccess;

    /**
     * Each build draws a new UUID for the id; the parserConfig argument is stored in
     * sqlParserConfigurations.
     */
    @Builder
    public Datasource(String name,
                      DatasourceProduct product,
                      DriverConfiguration driverSettings,
                      ConnectionSettings connectionSettings,
                      SQLParserConfig parserConfig,
                      Credential credential,
                      String connnectionString,
                      boolean unrestrictedAccess) {
      super(UUIDGenerator.uuid(), name);
      this.product = product;
      this.connectionSettings = connectionSettings;
      this.driverSettings = driverSettings;
      this.sqlParserConfigurations = parserConfig;
      this.credential = credential;
      this.connnectionString = connnectionString;
      this.unrestrictedAccess = unrestrictedAccess;
    }

    @JsonIgnore
    public String getDriverClass() {
      // Starts from the product default and uses the override only when driver settings exist and
      // their class is non-blank, so an empty-string override keeps the product's class. The
      // product is read first, so it must be non-null even when an override exists.
      String driverClass = getProduct().getDriverClass();
      if (getDriverSettings() != null && !StringUtil.isBlank(getDriverSettings().getDriverClass())) {
        driverClass = getDriverSettings().getDriverClass();
      }
      return driverClass;
    }

    @JsonIgnore
    public String getDriverVersion() {
      // Null when no driver settings are present; the product is not consulted here.
      return getDriverSettings() != null ? getDriverSettings().getDriverVersion() : null;
    }

    /**
     * Reduces to a plain reference with the same id and name and drops all connection details.
     */
    public DatasourceRef datasourceRef() {
      return new DatasourceRef(getId(), getName());
    }

    public String jdbcUrl() {
      return connnectionString;
    }

    public DatasourceConnectionFactory<? extends DatasourceConnection> connectionFactory(){
      return product.getConnectionFactory();
    }

    public DatasourceProperties specifics(){
      return product.getProps();
    }
}
