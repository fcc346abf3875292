/*
 * Checked exception for a failed query, built with a message and a cause.
 */
package com.cyderel.query;

public class QueryExecutionException extends Exception {

    private static final long serialVersionUID = 2352139305426255133L;

    public QueryExecutionException(String msg, Throwable th) {
        super(msg, th);
    }

}
