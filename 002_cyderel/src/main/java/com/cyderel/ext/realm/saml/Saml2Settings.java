package com.cyderel.ext.realm.saml;

import lombok.Data;

/**
 * The service provider's side of a SAML 2.0 set-up, as Metadata describes it.
 */
@Data
public class Saml2Settings {

	private String spEntityId;

	private String spNameIDFormat;

	private String spAssertionConsumerServiceBinding;

	private String spAssertionConsumerServiceUrl;
}
