/*
 * String-keyed map of arbitrary values handed to an OutputHandler.
 */
package com.cyderel.scheduler;

import java.util.HashMap;

public class OutputHandlerContext extends HashMap<String, Object> {

	private static final long serialVersionUID = -301823702050302872L;

}
