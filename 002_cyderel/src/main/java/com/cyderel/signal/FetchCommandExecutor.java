/*
 * Runs a signal's fetch command against its datasource and returns the result as a DataGrid. apply
 * looks the datasource up through the persistence service and opens a connection with the signal's
 * credential through the datasource's own connection factory. It wraps that connection in a
 * DelegatingConnection and executes the command into a new DataGrid builder. Each failure is
 * logged, reported to the ErrorHandler as one ErrorCode, and yields null instead of a grid.
 */
package com.cyderel.signal;

import com.cyderel.common.lang.Credential;
import com.cyderel.common.lang.DataGrid;
import com.cyderel.datasource.connection.ConnectionException;
import com.cyderel.datasource.connection.DatasourceConnection;
import com.cyderel.datasource.connection.DatasourceException;
import com.cyderel.datasource.connection.DelegatingConnection;
import com.cyderel.datasource.connection.DriverException;
import com.cyderel.entity.datasource.Datasource;
import com.cyderel.persistence.PersistenceServiceFactory;
import com.cyderel.scheduler.ErrorCode;
import com.cyderel.scheduler.ErrorHandler;

import java.sql.SQLException;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetchCommandExecutor implements Function<Boolean, DataGrid> {

    private static final Logger LOGGER = LoggerFactory.getLogger(FetchCommandExecutor.class);

    private String datasourceId;
    private FetchCommand fetchCommand;
    private Credential credential;
    private ErrorHandler errorHandler;


    public FetchCommandExecutor(String datasourceId, FetchCommand fetchCommand, Credential credential, ErrorHandler errorHandler) {
        this.datasourceId = datasourceId;
        this.fetchCommand = fetchCommand;
        this.credential = credential;
        this.errorHandler = errorHandler;
    }

    @Override
    public DataGrid apply(Boolean t) {
        LOGGER.debug("Executing fetch command {} on datasource {}", fetchCommand.getCommand(), datasourceId);
        Datasource datasource = fetchDatasourceDetails();
        // Both a missing record and a failed lookup arrive here as null, so both are reported as
        // DATASOURCE_NOT_FOUND.
        if (datasource == null) {
            LOGGER.error("Datasource not found for datasourceId {}", datasourceId);
            errorHandler.handle(ErrorCode.DATASOURCE_NOT_FOUND);
        } else {
            DelegatingConnection<DatasourceConnection> con = null;
            try {
                DatasourceConnection c = datasource.connectionFactory().newConnection(datasource, this.credential);
                con = new DelegatingConnection<>(c, datasource);
                // The grid is returned from inside the try, but the finally block still closes the
                // wrapped connection first.
                return con.execute(fetchCommand.getCommand(), DataGrid.builder());
            } catch (DatasourceException | DriverException | ConnectionException e) {
                LOGGER.error("Couldn't connect with datasource {}", datasourceId, e);
                errorHandler.handle(ErrorCode.DATASOURCE_CONNECTION_FAILED);
            } catch (SQLException e) {
                LOGGER.error("Couldn't execute {} on datasource {}", fetchCommand.getCommand(), datasourceId, e);
                errorHandler.handle(ErrorCode.DATASOURCE_COMMAND_EXECUTION_FAILED);
            } finally {
                // con stays null if opening or wrapping failed, so close is only attempted on a
                // wrapped connection. Exceptions from close are dropped so they cannot replace the
                // grid or the error code already reported.
                if (con != null) {
                    try {
                        con.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        // Reached only after the error handler has been called, on every failure path.
        return null;
    }

    /**
     * Any exception from the persistence lookup is logged and turned into null, so apply handles
     * it like an unknown id.
     */
    private Datasource fetchDatasourceDetails() {
        try {
            return PersistenceServiceFactory.getPersistenceService().dataSourceOps().getDatasource(datasourceId);
        } catch (Exception e) {
            LOGGER.error("Error while fetching datasource for datasourceId {}", datasourceId, e);
        }
        return null;
    }
}
