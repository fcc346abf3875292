/*
 * Copy of a User for responses in which Jackson hides the secret and the id, with the id exposed
 * under a userId property instead.
 */
package com.cyderel.web.rest.response;

import com.cyderel.common.util.ObjectUtil;
import com.cyderel.entity.user.User;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class UserView extends User {

	public UserView(User user) {
		ObjectUtil.copyProperties(user, this, false);
	}

	@JsonIgnore
	@Override
	public String getId() {
		return super.getId();
	}

	public String getUserId() {
		return this.getId();
	}

	@JsonIgnore
	@Override
	public String getSecret() {
		return super.getSecret();
	}
}
