package com.cyderel.web.rest.request;

import com.cyderel.web.RequiredNotBlank;
import lombok.Data;

@Data
public class ResetPasswordRequest {

	@RequiredNotBlank
	private String email;

	/**
	 * The UI's base URL that the reset link in the email points to.
	 */
	@RequiredNotBlank
	private String baseURL;
}
