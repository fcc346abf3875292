/*
 * Stand-in for a SAML 2.0 identity provider, for tests and manual tries only (not a real sign-in
 * service): it asks for no password. GET /sso on 127.0.0.1 takes the service provider's
 * AuthnRequest (HTTP-Redirect binding: SAMLRequest, RelayState) plus user=<name id> and answers the
 * HTTP-POST binding's HTML form: a Response for that user whose Assertion carries an enveloped
 * RSA-SHA256 signature made with the key under the alias given at start (or the one named by
 * key=<alias>), posted to the request's AssertionConsumerServiceURL.
 *
 *   keytool -genkeypair -keyalg RSA -keysize 2048 -dname CN=idp -alias idp -keystore idp.p12 -storepass changeit
 *   java stubs/SamlIdpStub.java <port, 0 for any> <keystore> <storepass> <alias>
 *
 * Prints "SamlIdpStub http://127.0.0.1:<port>/sso" once it listens.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.InflaterInputStream;
import java.util.zip.Inflater;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SamlIdpStub {

    private static final String P = "urn:oasis:names:tc:SAML:2.0:protocol";
    private static final String A = "urn:oasis:names:tc:SAML:2.0:assertion";

    public static void main(String[] args) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, args[2].toCharArray());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        String issuer = "http://127.0.0.1:" + server.getAddress().getPort() + "/sso";
        server.createContext("/sso", exchange -> {
            try {
                Map<String, String> query = new HashMap<>();
                for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
                }
                if (query.get("SAMLRequest") == null || query.get("user") == null) {
                    answer(exchange, 400, "text/plain", "SAMLRequest and user=<name id> are needed");
                    return;
                }
                String alias = query.getOrDefault("key", args[3]);
                Document request = parse(new InflaterInputStream(new ByteArrayInputStream(
                        Base64.getDecoder().decode(query.get("SAMLRequest"))), new Inflater(true)).readAllBytes());
                // The response is posted to whatever AssertionConsumerServiceURL the request
                // names; a real identity provider accepts it only from the service provider's
                // registered metadata.
                String acs = request.getDocumentElement().getAttribute("AssertionConsumerServiceURL");
                String response = response(request.getDocumentElement().getAttribute("ID"), acs, issuer,
                        query.get("user"), (PrivateKey) keyStore.getKey(alias, args[2].toCharArray()),
                        (X509Certificate) keyStore.getCertificate(alias));
                answer(exchange, 200, "text/html", "<html><body onload=\"document.forms[0].submit()\">"
                        + "<form method=\"post\" action=\"" + html(acs) + "\">"
                        + "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + response + "\"/>"
                        + "<input type=\"hidden\" name=\"RelayState\" value=\"" + html(query.getOrDefault("RelayState", "")) + "\"/>"
                        + "<noscript><button type=\"submit\">Continue</button></noscript></form></body></html>");
            } catch (Exception e) {
                answer(exchange, 500, "text/plain", e.toString());
            }
        });
        server.start();
        System.out.println("SamlIdpStub " + issuer);
    }

    /** A Base64 Response with one Assertion for user, the Assertion signed with key. */
    private static String response(String inResponseTo, String acs, String issuer, String user, PrivateKey key,
            X509Certificate cert) throws Exception {
        String now = Instant.now().toString();
        String later = Instant.now().plusSeconds(300).toString();
        // The status is always Success for any user given; a real identity provider returns a
        // failure status when the user cannot be authenticated.
        Document doc = parse(("<samlp:Response xmlns:samlp=\"" + P + "\" xmlns:saml=\"" + A + "\" ID=\"_" + UUID.randomUUID()
                + "\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + html(acs) + "\" InResponseTo=\"" + html(inResponseTo) + "\">"
                + "<saml:Issuer>" + issuer + "</saml:Issuer>"
                + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                + "<saml:Assertion ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">"
                + "<saml:Issuer>" + issuer + "</saml:Issuer>"
                + "<saml:Subject><saml:NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress\">" + html(user) + "</saml:NameID>"
                + "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"><saml:SubjectConfirmationData NotOnOrAfter=\""
                + later + "\" Recipient=\"" + html(acs) + "\" InResponseTo=\"" + html(inResponseTo) + "\"/></saml:SubjectConfirmation></saml:Subject>"
                + "<saml:Conditions NotBefore=\"" + now + "\" NotOnOrAfter=\"" + later + "\"/>"
                + "<saml:AuthnStatement AuthnInstant=\"" + now + "\"><saml:AuthnContext><saml:AuthnContextClassRef>"
                + "urn:oasis:names:tc:SAML:2.0:ac:classes:Password</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement>"
                + "</saml:Assertion></samlp:Response>").getBytes(StandardCharsets.UTF_8));
        Element assertion = (Element) doc.getElementsByTagNameNS(A, "Assertion").item(0);
        assertion.setIdAttribute("ID", true);

        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        Reference reference = factory.newReference("#" + assertion.getAttribute("ID"),
                factory.newDigestMethod(DigestMethod.SHA256, null),
                List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                null, null);
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
        KeyInfoFactory keyInfo = factory.getKeyInfoFactory();
        // the signature goes right after the Assertion's Issuer, as the schema orders it
        factory.newXMLSignature(signedInfo, keyInfo.newKeyInfo(List.of(keyInfo.newX509Data(List.of(cert)))))
                .sign(new DOMSignContext(key, assertion, doc.getElementsByTagNameNS(A, "Subject").item(0)));

        StringWriter xml = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
        return Base64.getEncoder().encodeToString(xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
