/*
 * Holds the namespace constants and the parser and serializer set-up that the SAML metadata,
 * request and response code share. Every new or parsed document comes from builder, so each gets
 * the same namespace awareness and DTD refusal. toXml writes a document to a string without an XML
 * declaration.
 */
package com.cyderel.ext.realm.saml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DOM helpers shared by the SAML classes.
 */
final class SamlXml {

	static final String NS_PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
	static final String NS_ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
	static final String NS_METADATA = "urn:oasis:names:tc:SAML:2.0:metadata";

	private SamlXml() {
	}

	static DocumentBuilder builder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the getNamespaceURI and getLocalName checks and for
		// signature validation; without it, elements would carry no namespace and every check
		// would fail.
		factory.setNamespaceAware(true);
		// a SAML message has no DTD; refusing one keeps entities out
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// Secure processing makes the parser apply its limits on entity expansion and other
		// resource use.
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setXIncludeAware(false);
		// XInclude and entity-reference expansion are turned off as further guards beside the DTD
		// refusal.
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}

	static Document newDocument() throws ParserConfigurationException {
		return builder().newDocument();
	}

	static Document parse(byte[] xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilder builder = builder();
		// fail with the exception alone, without the parser's own print to stderr
		builder.setErrorHandler(new DefaultHandler());
		return builder.parse(new ByteArrayInputStream(xml));
	}

	static String toXml(Document doc) throws TransformerException {
		TransformerFactory factory = TransformerFactory.newInstance();
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		Transformer transformer = factory.newTransformer();
		// Leaves out the XML declaration, so the output starts at the root element; both the
		// metadata and the deflated AuthnRequest are written in this form.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}
}
