/*
 * Checked exception for pool failures; it can carry a message, an underlying cause, or both.
 */
package com.cyderel.common.lang;

public class GenericPoolException extends Exception
{
	private static final long serialVersionUID = 4664134797606949822L;

	public GenericPoolException(Throwable cause)
	{
		super(cause);
	}

	public GenericPoolException(String msg)
	{
		super(msg);
	}
	public GenericPoolException(String msg, Throwable t)
	{
		super(msg, t);
	}

}
