/*
 * Declares a public class whose body has no members.
 */
package com.cyderel.cluster.transport;

public class MulticastProbe {
	
}
