package com.cyderel.ext.realm;

import com.cyderel.common.lang.Credential;

/**
 * A place where users are known and checked. RealmFactory tries realms by ascending order.
 */
public abstract class UserRealm {

	/**
	 * Set by each realm's constructor.
	 */
	public Type type;

	private Integer order;

	public Integer getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * @return true when the realm accepts the user name and password
	 */
	public abstract boolean authenticate(Credential credential) throws UserRealmException;

	public enum Type {
		NATIVE, LDAP, OAUTH, SAML
	}
}
