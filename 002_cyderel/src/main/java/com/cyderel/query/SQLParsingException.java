/*
 * Checked exception for SQL parsing failures, made from either a cause or a message.
 */
package com.cyderel.query;

public class SQLParsingException extends Exception {


    private static final long serialVersionUID = -5858757941614415846L;

    public SQLParsingException(Exception cause) {
        super(cause);
    }

    public SQLParsingException(final String msg) {
        super(msg);
    }
}
