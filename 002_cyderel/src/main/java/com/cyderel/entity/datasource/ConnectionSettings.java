/*
 * Holds pool and JDBC tuning values for a datasource connection; Lombok generates accessors for
 * every field, including the package-private fetchSize.
 */
package com.cyderel.entity.datasource;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

@Data
@NoArgsConstructor
public class ConnectionSettings {
    /**
     * Boxed, so the no-arg constructor leaves it null, while the full constructor always sets a
     * value.
     */
    private Integer maxConnections; 
    private long idleTime;
    private boolean useSSL = false;

    int fetchSize;
    
    private Map<String, String> jdbcProps;

    public ConnectionSettings(int maxConnections, long idleTime, boolean useSSL, int fetchSize,
            Map<String, String> jdbcProps) {
        this.maxConnections = maxConnections;
        this.idleTime = idleTime;
        this.useSSL = useSSL;
        this.jdbcProps = jdbcProps;
        this.fetchSize = fetchSize;
    }
}
