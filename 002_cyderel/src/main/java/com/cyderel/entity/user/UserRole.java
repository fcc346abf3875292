/*
 * Defines the two user roles, each paired with a fixed string value.
 */
package com.cyderel.entity.user;

import com.cyderel.common.util.StringUtil;

public enum UserRole {

	DEVELOPER(UserRoleContants.DEVELOPER), ADMIN(UserRoleContants.ADMIN);

	public class UserRoleContants {
		public final static String ADMIN = "ADMIN";
		public final static String DEVELOPER = "DEVELOPER";
	}

	private String val;

	UserRole(String val) {
		this.val = val;
	}

	public String value() {
		return val;
	}

	/**
	 * Looks up a role by linear search over values(), comparing each role's string value with
	 * safeEquals. A value that matches no role throws IllegalArgumentException.
	 */
	public final static UserRole from(String val) {
		for (UserRole role : UserRole.values()) {
			if (StringUtil.safeEquals(role.value(), val))
				return role;
		}
		throw new IllegalArgumentException("value " + val + " is not supported");
	}

}
