/*
 * Request body for changing a user's secret, in which all three fields carry RequiredNotBlank.
 */
package com.cyderel.web.rest.request;

import com.cyderel.common.lang.SafeString;
import com.cyderel.web.Constraint;
import com.cyderel.web.RequiredNotBlank;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class UpdateUserCredentialsRequest {

	@RequiredNotBlank
	private String userId;

	@RequiredNotBlank
	private SafeString oldSecret;

	/**
	 * The Constraint bounds here are a minimum length of 8 and a maximum of 128.
	 */
	@RequiredNotBlank
	@Constraint(maxLength = 128, minLength = 8)
	private SafeString newSecret;

}
