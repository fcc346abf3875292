/*
 * Builds the service provider's metadata XML once, in the constructor, from Saml2Settings, and
 * keeps only the resulting string; getMetadataString hands back that string. Parser or serializer
 * set-up failures surface as ApplicationException, so a constructed Metadata always holds text.
 */
package com.cyderel.ext.realm.saml;

import com.cyderel.common.ApplicationException;

import java.util.Objects;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The service provider's SAML 2.0 metadata: an EntityDescriptor with one SPSSODescriptor that
 * names the NameID format and the assertion consumer service.
 */
public class Metadata {

	private final String metadataString;

	public Metadata(Saml2Settings settings) {
		Objects.requireNonNull(settings, "SAML settings are null");
		try {
			Document doc = SamlXml.newDocument();
			Element entity = doc.createElementNS(SamlXml.NS_METADATA, "md:EntityDescriptor");
			entity.setAttribute("entityID", settings.getSpEntityId());
			doc.appendChild(entity);

			Element sp = doc.createElementNS(SamlXml.NS_METADATA, "md:SPSSODescriptor");
			// The attribute takes the protocol namespace URI as its value, which announces support
			// for SAML 2.0.
			sp.setAttribute("protocolSupportEnumeration", SamlXml.NS_PROTOCOL);
			entity.appendChild(sp);

			Element nameIdFormat = doc.createElementNS(SamlXml.NS_METADATA, "md:NameIDFormat");
			nameIdFormat.setTextContent(settings.getSpNameIDFormat());
			sp.appendChild(nameIdFormat);

			Element acs = doc.createElementNS(SamlXml.NS_METADATA, "md:AssertionConsumerService");
			acs.setAttribute("Binding", settings.getSpAssertionConsumerServiceBinding());
			acs.setAttribute("Location", settings.getSpAssertionConsumerServiceUrl());
			// Only one consumer service is written, and this index identifies it.
			acs.setAttribute("index", "1");
			sp.appendChild(acs);

			// The string has no XML declaration, because toXml leaves it out.
			this.metadataString = SamlXml.toXml(doc);
		} catch (ParserConfigurationException | TransformerException e) {
			throw new ApplicationException("Failed to write SAML metadata", e);
		}
	}

	public String getMetadataString() {
		return metadataString;
	}
}
