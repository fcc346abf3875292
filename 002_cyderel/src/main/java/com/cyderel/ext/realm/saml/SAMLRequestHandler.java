/*
 * Callers set the IdP URL, issuer, consumer URL and relay state through the setters, and then call
 * buildAuthNRequest. That method requires the first three values and writes an AuthnRequest with
 * an Issuer child. It then serializes the request, compresses and encodes it, and returns it
 * together with the IdP URL and the URL-encoded relay state. Each call gets a new ID and issue
 * instant, and the handler keeps only its settings between calls.
 */
package com.cyderel.ext.realm.saml;

import com.cyderel.common.util.UUIDGenerator;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Objects;
import java.util.zip.Deflater;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds a SAML 2.0 AuthnRequest for the HTTP-Redirect binding: the XML is raw-deflated, Base64-
 * and URL-encoded (SAML bindings section 3.4.4.1). The response is asked for on the HTTP-POST
 * binding at the assertion consumer service URL.
 */
public class SAMLRequestHandler {

	private static final String BINDING_HTTP_POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";

	private String idpURL;
	private String issuer;
	private String assertionConsumerServiceUrl;
	/**
	 * Optional; when it is null, the result's relay state is null rather than an encoded empty
	 * value.
	 */
	private String relayState;

	public void setIdpURL(String idpURL) {
		this.idpURL = idpURL;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public void setAssertionConsumerServiceUrl(String assertionConsumerServiceUrl) {
		this.assertionConsumerServiceUrl = assertionConsumerServiceUrl;
	}

	public void setRelayState(String relayState) {
		this.relayState = relayState;
	}

	public SAMLRequest buildAuthNRequest() throws ParserConfigurationException, TransformerException {
		Objects.requireNonNull(idpURL, "SAML identity provider URL is null");
		Objects.requireNonNull(issuer, "SAML issuer is null");
		Objects.requireNonNull(assertionConsumerServiceUrl, "SAML assertion consumer service URL is null");

		Document doc = SamlXml.newDocument();
		Element request = doc.createElementNS(SamlXml.NS_PROTOCOL, "samlp:AuthnRequest");
		// Declares the saml prefix on the root element, so the Issuer child written in the
		// assertion namespace finds it in scope.
		request.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", SamlXml.NS_ASSERTION);
		// an ID is an xsd:ID, which may not start with a digit
		request.setAttribute("ID", "_" + UUIDGenerator.uuid());
		request.setAttribute("Version", "2.0");
		// Truncated to whole seconds, so toString gives ISO-8601 in UTC with a trailing Z and no
		// fraction of a second.
		request.setAttribute("IssueInstant", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
		request.setAttribute("Destination", idpURL);
		request.setAttribute("ProtocolBinding", BINDING_HTTP_POST);
		request.setAttribute("AssertionConsumerServiceURL", assertionConsumerServiceUrl);
		doc.appendChild(request);

		Element issuerElement = doc.createElementNS(SamlXml.NS_ASSERTION, "saml:Issuer");
		issuerElement.setTextContent(issuer);
		request.appendChild(issuerElement);

		// The order matters: the UTF-8 bytes are deflated first, then Base64-encoded, then
		// URL-encoded, and the receiver undoes these steps in reverse. Without the last step, the
		// + / = of Base64 would be misread inside a query string.
		String encoded = Base64.getEncoder().encodeToString(deflate(SamlXml.toXml(doc).getBytes(StandardCharsets.UTF_8)));
		return new SAMLRequest(idpURL, urlEncode(encoded), relayState == null ? null : urlEncode(relayState));
	}

	private static byte[] deflate(byte[] data) {
		// nowrap: raw DEFLATE (RFC 1951) without the zlib header, as the binding asks
		Deflater deflater = new Deflater(Deflater.DEFLATED, true);
		try {
			deflater.setInput(data);
			deflater.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			while (!deflater.finished()) {
				// deflate returns how many bytes it put into the buffer on this round; looping
				// until finished collects output longer than 1024 bytes.
				out.write(buffer, 0, deflater.deflate(buffer));
			}
			return out.toByteArray();
		} finally {
			// end frees the deflater's native memory, even when deflation throws.
			deflater.end();
		}
	}

	private static String urlEncode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
