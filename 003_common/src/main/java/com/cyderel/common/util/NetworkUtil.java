/*
 * Resolves host names, classifies addresses as local, and finds this machine's address and name
 * with fallbacks. getMyIpAddress walks interfaces that are up and not loopback and returns the
 * first address that is not wildcard, link-local or loopback, falling back to the local host
 * lookup. getHostName tries the canonical name, then the plain host name, then the address.
 */
package com.cyderel.common.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtil {

	
	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkUtil.class);
	
	
	/**
	 * A host that cannot be resolved counts as not local. A null or empty host resolves to the
	 * loopback address and so counts as local.
	 */
	public static final boolean isLocalAddress(String host) {
		
		try {
			
			InetAddress inet = InetAddress.getByName(host);
			
			return isLocalAddress(inet);
			
		} catch(UnknownHostException e) {
			return false;
		}
		
		
	}
	
	
	public static final boolean isLocalAddress(InetAddress inet) {
		
		return inet.isAnyLocalAddress()
				|| inet.isLinkLocalAddress()
				|| inet.isLoopbackAddress();
			
	}
	
	
	
	/**
	 * Returns the first qualifying address in enumeration order, which may be an IPv6 address.
	 */
	public static final String getMyIpAddress() throws SocketException, UnknownHostException {
		
		Enumeration<NetworkInterface> values = NetworkInterface.getNetworkInterfaces();
		while(values.hasMoreElements()) {
			
			NetworkInterface v = values.nextElement();
			
			//bypass loop back, down and inactive network interfaces (loop back is the interface of same host)
			if(!v.isLoopback() && v.isUp()) {
				
				Enumeration<InetAddress> addresses = v.getInetAddresses();
				
				while(addresses.hasMoreElements()) {
					
					InetAddress addr = addresses.nextElement();
					
					//bypass local addresses (localhost or loop back)
					if(!isLocalAddress(addr)) {
						return addr.getHostAddress();
					}
				}
				
				
			}  else {
				LOGGER.trace("Skipping network interface:{}", v.getDisplayName());
			}
		}	
		
		LOGGER.warn("Couldn't determine the ip address");
		return InetAddress.getLocalHost().getHostAddress();
	}

	

	public static final String getHostName() throws UnknownHostException {
		try {
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch(UnknownHostException e) {
			LOGGER.error("Failed to retrieve host name:{}", e.getMessage());
			try {
				LOGGER.info("Trying to get simple host name");
				return InetAddress.getLocalHost().getHostName();
				
			} catch(UnknownHostException e1) {
				LOGGER.error("Could not get simple host name: {}", e1.getMessage());
				// This last lookup is not caught, so its UnknownHostException reaches the caller.
				return InetAddress.getLocalHost().getHostAddress();
			}
		}
	}
}
