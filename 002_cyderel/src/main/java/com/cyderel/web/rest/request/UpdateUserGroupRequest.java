package com.cyderel.web.rest.request;

import com.cyderel.web.RequiredNotBlank;
import com.cyderel.web.RequiredNotNull;
import lombok.Data;

import java.util.Set;

@Data
public class UpdateUserGroupRequest {

	@RequiredNotBlank
	private String groupId;

	@RequiredNotBlank
	private String groupName;

	/**
	 * Replaces the members, so it is required (an empty set is still non-null).
	 */
	@RequiredNotNull
	private Set<String> memberIds;
}
