/*
 * JSON body that AccessPolicyResource.create reads to make an access policy; only name and
 * datasourceId are marked RequiredNotNull, the other fields are unmarked.
 */
package com.cyderel.web.rest.request;

import com.cyderel.entity.policy.Permission;
import com.cyderel.entity.policy.PermissionType;
import com.cyderel.entity.user.UserGroupRef;
import com.cyderel.entity.user.UserRef;
import com.cyderel.web.RequiredNotNull;
import lombok.Data;

import java.util.Set;

@Data
public class CreateAccessPolicyRequest {

	@RequiredNotNull
	private String name;

	@RequiredNotNull
	private String datasourceId;

	private String schema;

	private PermissionType type;

	private Set<Permission> permissions;

	private Set<UserRef> users;

	private Set<UserGroupRef> groups;
}
