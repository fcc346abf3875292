/*
 * Turns a posted Base64 SAML Response into a subject identity only after a fixed order of checks.
 * The input is decoded and parsed, and the root must be a protocol Response with exactly one
 * direct Assertion child. Distinct IDs are registered, signatures are verified, the status is
 * checked, and only then is the NameID read. Any failed check throws UserRealmException, so a
 * returned SAMLResponse means every check passed. setCertificate must be called first; the
 * certificate is the only state the handler keeps.
 */
package com.cyderel.ext.realm.saml;

import com.cyderel.ext.realm.UserRealmException;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads a SAML 2.0 Response posted to the assertion consumer service (HTTP-POST binding, Base64).
 * The response or its single assertion must carry an enveloped XML signature that the configured
 * identity provider certificate verifies; every signature present must verify. The status must be
 * Success. The identity is the assertion subject's NameID.
 */
public class SAMLResponseHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(SAMLResponseHandler.class);

	private static final String STATUS_SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";
	private static final String ID = "ID";
	/**
	 * Only the enveloped-signature transform and these four canonicalizations may appear in a
	 * reference; any other transform algorithm makes verify reject the signature.
	 */
	private static final Set<String> ALLOWED_TRANSFORMS = Set.of(Transform.ENVELOPED,
			CanonicalizationMethod.EXCLUSIVE, CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS,
			CanonicalizationMethod.INCLUSIVE, CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS);

	private X509Certificate certificate;

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public SAMLResponse buildSAMLResponse(String base64) throws UserRealmException {
		// Without a certificate no signature could be checked, so the call refuses before it
		// touches the input.
		if (certificate == null)
			throw new UserRealmException("SAML identity provider certificate is not configured");
		if (base64 == null || base64.isBlank())
			throw new UserRealmException("SAML response is empty");

		Document doc;
		try {
			// The MIME decoder tolerates line breaks in the posted value; illegal Base64 throws
			// IllegalArgumentException, which is reported here as a malformed response.
			doc = SamlXml.parse(Base64.getMimeDecoder().decode(base64.trim()));
		} catch (IllegalArgumentException | ParserConfigurationException | SAXException | IOException e) {
			throw new UserRealmException("Malformed SAML response", e);
		}

		Element response = doc.getDocumentElement();
		if (!isElement(response, SamlXml.NS_PROTOCOL, "Response"))
			throw new UserRealmException("Not a SAML response");
		// Only direct children count, so an assertion nested deeper or sent encrypted is not seen;
		// a response with zero or two plain assertions is refused.
		List<Element> assertions = children(response, SamlXml.NS_ASSERTION, "Assertion");
		if (assertions.size() != 1)
			throw new UserRealmException("SAML response must hold exactly one plain assertion");
		Element assertion = assertions.get(0);
		// Both IDs must be present and different; with equal IDs, a reference #x could resolve to
		// either element.
		if (!response.hasAttribute(ID) || !assertion.hasAttribute(ID)
				|| response.getAttribute(ID).equals(assertion.getAttribute(ID)))
			throw new UserRealmException("SAML response and assertion need distinct IDs");
		// signature references point at these IDs ("#id")
		response.setIdAttribute(ID, true);
		// Without this registration, a lookup by ID would not find these elements and reference
		// resolution during validation would fail.
		assertion.setIdAttribute(ID, true);

		// Both elements are verified before either result is used, so a bad signature on one
		// element throws even when the other element verifies.
		boolean responseSigned = verify(response);
		boolean assertionSigned = verify(assertion);
		if (!responseSigned && !assertionSigned)
			throw new UserRealmException("SAML response is not signed");

		// The status is read only after a signature has passed; a signed response whose status is
		// not Success is still refused.
		checkStatus(response);

		// single throws on duplicates, so a Subject with two NameIDs is refused instead of one
		// being picked.
		Element subject = single(assertion, SamlXml.NS_ASSERTION, "Subject");
		Element nameId = subject == null ? null : single(subject, SamlXml.NS_ASSERTION, "NameID");
		// Whitespace around the NameID is trimmed, and a value that is empty after trimming is
		// refused.
		String identity = nameId == null ? null : nameId.getTextContent().trim();
		if (identity == null || identity.isEmpty())
			throw new UserRealmException("SAML assertion has no NameID");

		LOGGER.debug("Verified SAML response for {}", identity);
		return new SAMLResponse(identity);
	}

	/**
	 * @return false when the element holds no signature; true when its signature covers it
	 *         and verifies
	 * @throws UserRealmException when a signature is there but does not verify
	 */
	private boolean verify(Element signed) throws UserRealmException {
		// Only a Signature that is a direct child counts; a Signature deeper in the tree belongs
		// to some other element.
		List<Element> signatures = children(signed, XMLSignature.XMLNS, "Signature");
		if (signatures.isEmpty())
			return false;
		if (signatures.size() > 1)
			throw new UserRealmException("More than one signature on " + signed.getLocalName());

		try {
			// the configured certificate's key, whatever KeyInfo the message carries
			DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signatures.get(0));
			// Turns on the JDK provider's secure validation restrictions, such as refusing some
			// weak algorithms and capping the number of references and transforms.
			context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
			XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);

			List<?> references = signature.getSignedInfo().getReferences();
			// Exactly one reference is allowed, so the signature cannot also vouch for other
			// content.
			if (references.size() != 1)
				throw new UserRealmException("Signature must hold one reference");
			Reference reference = (Reference) references.get(0);
			// The reference must name this element's own ID: an assertion with ID _abc needs the
			// URI #_abc, and a signature that points anywhere else is rejected.
			if (!("#" + signed.getAttribute(ID)).equals(reference.getURI()))
				throw new UserRealmException("Signature does not cover its " + signed.getLocalName());
			for (Object transform : reference.getTransforms()) {
				if (!ALLOWED_TRANSFORMS.contains(((Transform) transform).getAlgorithm()))
					throw new UserRealmException("Signature transform not allowed: " + ((Transform) transform).getAlgorithm());
			}

			// validate checks the SignedInfo signature with the certificate's key and the digest
			// of the reference; a mismatch in either gives false.
			if (!signature.validate(context))
				throw new UserRealmException("SAML signature does not verify against the identity provider certificate");
			return true;
		} catch (MarshalException | XMLSignatureException e) {
			// A malformed Signature element or a provider failure throws here and is never
			// reported as false, because false tells the caller that the element is unsigned.
			throw new UserRealmException("Failed to verify SAML signature", e);
		}
	}

	private void checkStatus(Element response) throws UserRealmException {
		// A missing Status or StatusCode counts as failure, and the message then reports none.
		Element status = single(response, SamlXml.NS_PROTOCOL, "Status");
		Element code = status == null ? null : single(status, SamlXml.NS_PROTOCOL, "StatusCode");
		if (code == null || !STATUS_SUCCESS.equals(code.getAttribute("Value")))
			throw new UserRealmException("SAML response status is not Success: "
					+ (code == null ? "none" : code.getAttribute("Value")));
	}

	/**
	 * Returns the only matching direct child, or null if there is none, and throws on two or more.
	 */
	private static Element single(Element parent, String ns, String localName) throws UserRealmException {
		List<Element> found = children(parent, ns, localName);
		if (found.size() > 1)
			throw new UserRealmException("More than one " + localName + " in " + parent.getLocalName());
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Walks the direct children only, in document order; text and comment nodes are skipped.
	 */
	private static List<Element> children(Element parent, String ns, String localName) {
		List<Element> found = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && isElement((Element) n, ns, localName))
				found.add((Element) n);
		}
		return found;
	}

	private static boolean isElement(Element e, String ns, String localName) {
		// Matches on namespace URI and local name, so any prefix works; an element without a
		// namespace never matches.
		return ns.equals(e.getNamespaceURI()) && localName.equals(e.getLocalName());
	}
}
