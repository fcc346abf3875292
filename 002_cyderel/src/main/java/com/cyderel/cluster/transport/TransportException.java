package com.cyderel.cluster.transport;

/**
 * Exceptions thrown by the transport module. This exception
 * is only thrown by the exception based on the transport layer
 * failures. For example, socket/channel initialization errors
 * will result in TransportException being thrown.
 * 
 *
 */
public class TransportException extends Exception {

	private static final long serialVersionUID = 5774782073231050714L;

	public TransportException(String msg) {
	
		super(msg);
	}
	
	/**
	 * Wraps the underlying failure as the cause, e.g. any non-interrupt error raised while
	 * starting the server.
	 */
	public TransportException(Throwable cause) {
		
		super(cause);
	}
}
