/*
 * Unchecked exception for application failures; each constructor passes its optional message and
 * cause straight to RuntimeException.
 */
package com.cyderel.common;

public class ApplicationException extends RuntimeException {
    
    private static final long serialVersionUID = 4434809627802034883L;
    
    public ApplicationException() {
        super();
    }
    
    public ApplicationException(String msg) {
        super(msg);
    }
    
    public ApplicationException(Exception cause) {
        super(cause);
    }
    
    public ApplicationException(String msg, Exception cause) {
        super(msg, cause);
    }
}
