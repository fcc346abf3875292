/*
 * JSON body that RedactionPolicyResource.create reads; unlike the access policy request, its
 * permissions set is also marked RequiredNotNull, and it has no schema or type.
 */
package com.cyderel.web.rest.request;

import com.cyderel.entity.policy.FixedRedactionPolicy;
import com.cyderel.entity.user.UserGroupRef;
import com.cyderel.entity.user.UserRef;
import com.cyderel.web.RequiredNotNull;
import lombok.Data;

import java.util.Set;

@Data
public class CreateRedactionPolicyRequest {

	@RequiredNotNull
	private String name;

	@RequiredNotNull
	private String datasourceId;

	@RequiredNotNull
	private Set<FixedRedactionPolicy> permissions;

	private Set<UserRef> users;

	private Set<UserGroupRef> groups;
}
