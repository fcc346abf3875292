/*
 * Enumerates the supported products, pairing each with a default SQL parser config and a single
 * properties object. Name, driver class, pooling and connection factory lookups are forwarded to
 * that properties object. from maps a text name back to a constant.
 */
package com.cyderel.query;

import com.cyderel.common.util.StringUtil;
import com.cyderel.datasource.connection.DatasourceConnection;
import com.cyderel.datasource.connection.DatasourceConnectionFactory;

import java.io.Serializable;

public enum DatasourceProduct implements Serializable {

    /**
     * MYSQL alone takes mysqlDefaultConfig(); every other constant takes defaultConfig().
     */
    MYSQL(SQLParserConfig.mysqlDefaultConfig(), new MySqlProperties()),
    ORACLE(SQLParserConfig.defaultConfig(), new OracleProperties()),
    POSTGRESQL(SQLParserConfig.defaultConfig(), new PostgreSQLProperties()),
    MARIADB(SQLParserConfig.defaultConfig(), new MariaDBProperties()),
    DB2(SQLParserConfig.defaultConfig(), new DB2Properties()),
    ORIENT(SQLParserConfig.defaultConfig(), new OrientDBProperties()),
    ELASTICSEARCH(SQLParserConfig.defaultConfig(), new ElasticSearchProperties()),
    CLICKHOUSE(SQLParserConfig.defaultConfig(), new ClickHouseProperties()),
    SNOWFLAKE(SQLParserConfig.defaultConfig(), new SnowflakeProperties()),
    VERTICA(SQLParserConfig.defaultConfig(), new VerticaProperties());

    /**
     * One instance per constant, created when the enum initialises, so every caller of getProps on
     * a given constant gets the same object.
     */
    private final DatasourceProperties props;

    private final SQLParserConfig defaultParserConfig;

    DatasourceProduct(SQLParserConfig defaultParserConfig, DatasourceProperties props) {
        this.defaultParserConfig = defaultParserConfig;
        this.props = props;
    }

    public String getName() {
        return this.props.getProductName();
    }

    public String getDriverClass() {
        return this.props.getDriverClass();
    }

    public boolean isConnectionPoolingSupported() {
        return this.props.isConnectionPoolingSupported();
    }

    public DatasourceConnectionFactory<? extends DatasourceConnection> getConnectionFactory() {
        return this.props.getConnectionFactory();
    }

    /**
     * Compares system with the constant name, not the product display name from getName. For
     * example, "CLICKHOUSE" returns CLICKHOUSE. Null or unmatched input ends in
     * IllegalArgumentException, after every constant has been tried.
     */
    public static DatasourceProduct from(String system) {

        for (DatasourceProduct ds : values()) {
            if (StringUtil.safeEquals(ds.name(), system, false))
                return ds;
        }

        throw new IllegalArgumentException("No datasource product match with name " + system);
    }

    public DatasourceProperties getProps() {
        return this.props;
    }

    public SQLParserConfig getDefaultParserConfig() {
        return this.defaultParserConfig;
    }
}
