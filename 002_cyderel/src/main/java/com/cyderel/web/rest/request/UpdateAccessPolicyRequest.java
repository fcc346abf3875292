/*
 * JSON body that AccessPolicyResource.update reads: the id picks the policy, and unlike the create
 * request it has no datasourceId or schema.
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
public class UpdateAccessPolicyRequest {

	@RequiredNotNull
	private String id;

	@RequiredNotNull
	private String name;

	private PermissionType type;

	private Set<Permission> permissions;

	private Set<UserGroupRef> groups;

	private Set<UserRef> users;
}
