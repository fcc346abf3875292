/*
 * New user body: username and secret are marked RequiredNotBlank; name and email are unmarked.
 */
package com.cyderel.web.rest.request;

import com.cyderel.web.RequiredNotBlank;
import lombok.Data;

@Data
public class CreateUserRequest {

	@RequiredNotBlank
	private String username;

	private String name;

	private String email;

	@RequiredNotBlank
	private String secret;
}
