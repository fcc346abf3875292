/*
 * Holds a cached user's name and password, encrypted with the shared CipherUtil and decrypted on
 * each getter call. It also stamps the time it was created.
 */
package com.cyderel.ext.realm;

import com.cyderel.common.util.CipherUtil;

public class Entity {

	private String username;
	private String password;
	private long lastAuthenticated;

	private CipherUtil cipher = CipherUtil.getInstance();

	public Entity(String username, String password) {
		this.username = cipher.encrypt(username);
		this.password = cipher.encrypt(password);
		// The creation time serves as the last-authentication time, so replacing a cache entry
		// with a new Entity restarts its expiry.
		this.lastAuthenticated = System.currentTimeMillis();
	}

	public String getUsername() {
		return cipher.decrypt(username);
	}

	public String getPassword() {
		return cipher.decrypt(password);
	}

	@Override
	public String toString() {
		return "Entity(username=" + getUsername() + ", password=" + getPassword() + ", lastAuthenticated="
				+ getLastAuthenticated() + ", cipher=" + cipher + ")";
	}

	public long getLastAuthenticated() {
		return lastAuthenticated;
	}

}
