/*
 * Update body keyed by userId, marked RequiredNotBlank; it carries no username or secret.
 */
package com.cyderel.web.rest.request;

import com.cyderel.web.RequiredNotBlank;
import lombok.Data;

@Data
public class UpdateUserRequest {

	@RequiredNotBlank
	private String userId;

	private String name;

	private String email;
}
