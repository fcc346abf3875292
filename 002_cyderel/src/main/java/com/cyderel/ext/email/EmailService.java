/*
 * A contract for delivering one Email, reporting failures as EmailException.
 */
package com.cyderel.ext.email;

public interface EmailService {

	boolean send(Email email) throws EmailException;
}
