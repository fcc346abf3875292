package com.cyderel.web.rest.request;

import com.cyderel.web.RequiredNotBlank;
import lombok.Data;

import java.util.Set;

@Data
public class CreateUserGroupRequest {

	@RequiredNotBlank
	private String groupName;

	/**
	 * Unmarked: the creator is always a member, others are optional.
	 */
	private Set<String> memberIds;
}
