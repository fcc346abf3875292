/*
 * Checked exception for failures while the persistence service is bootstrapped, built from a
 * message or around a cause.
 */
package com.cyderel.persistence;

/**
 * 
 * Exception while persistence bootstraping
 * 
 */
public class PersistenceServiceException extends Exception {

	private static final long serialVersionUID = -7552292093208456649L;

	public PersistenceServiceException(String msg) {
		super(msg);
	}

	public PersistenceServiceException(Exception ex) {
		super(ex);
	}

}
