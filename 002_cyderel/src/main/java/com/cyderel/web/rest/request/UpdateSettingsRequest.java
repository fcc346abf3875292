/*
 * Request body for updating settings, holding a set of admin user references.
 */
package com.cyderel.web.rest.request;

import com.cyderel.entity.user.UserRef;

import java.util.Set;

import lombok.Data;

@Data
public class UpdateSettingsRequest {

	private Set<UserRef> admins;
}
