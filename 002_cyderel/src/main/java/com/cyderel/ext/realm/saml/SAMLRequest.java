package com.cyderel.ext.realm.saml;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * An AuthnRequest ready for the HTTP-Redirect binding: request and relayState are already
 * URL-encoded, so they go into the identity provider's URL as they are.
 */
@Data
@AllArgsConstructor
public class SAMLRequest {

	private String idpURL;

	private String request;

	private String relayState;
}
