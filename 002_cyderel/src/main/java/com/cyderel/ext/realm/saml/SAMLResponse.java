package com.cyderel.ext.realm.saml;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A verified SAML response: the asserted subject's NameID.
 */
@Data
@AllArgsConstructor
public class SAMLResponse {

	private String userIdentity;
}
