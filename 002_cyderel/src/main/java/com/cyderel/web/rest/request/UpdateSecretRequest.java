package com.cyderel.web.rest.request;

import com.cyderel.web.RequiredNotBlank;
import lombok.Data;

@Data
public class UpdateSecretRequest {

	/**
	 * The token sent in the reset password email.
	 */
	@RequiredNotBlank
	private String token;

	@RequiredNotBlank
	private String secret;
}
