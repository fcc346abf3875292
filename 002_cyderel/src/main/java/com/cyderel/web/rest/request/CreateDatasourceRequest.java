/*
 * Request body describing a new datasource: its name, connection string, product, driver settings
 * and credential, plus optional connection settings and SQL parser configuration. Lombok's @Data
 * generates the accessors.
 */
package com.cyderel.web.rest.request;

import com.cyderel.common.lang.Credential;
import com.cyderel.entity.datasource.ConnectionSettings;
import com.cyderel.entity.datasource.DriverConfiguration;
import com.cyderel.query.DatasourceProduct;
import com.cyderel.query.SQLParserConfig;
import com.cyderel.web.RequiredNotNull;
import lombok.Data;

@Data
public class CreateDatasourceRequest {

    @RequiredNotNull
    private String name;

    @RequiredNotNull
    private String connectionString;

    @RequiredNotNull
    private DatasourceProduct system;

    /**
     * As a primitive boolean this field can never be null, so it holds false unless set.
     */
    @RequiredNotNull
    private boolean unrestrictedAccess;

    @RequiredNotNull
    private DriverConfiguration driverSettings;

    private ConnectionSettings connectionSettings;

    private SQLParserConfig parserConfigs;

    @RequiredNotNull
    private Credential credential;
}
