/*
 * Checks a user name and password by posting them as a password-grant form to one token endpoint,
 * fixed when the realm is built. The client credentials travel in an HTTP Basic header that is
 * built once. authenticate returns false for incomplete input or any non-200 answer. Otherwise it
 * returns whether the JSON body holds a non-empty text access_token. Transport failures and
 * interrupts become UserRealmException. The URI, the header and the HttpClient are final, and
 * every call shares them.
 */
package com.cyderel.ext.realm.oauth;

import com.cyderel.common.lang.Credential;
import com.cyderel.ext.realm.UserRealm;
import com.cyderel.ext.realm.UserRealmException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks a user name and password at an OAuth 2.0 / OIDC token endpoint with the resource owner
 * password grant (RFC 6749 section 4.3). The client authenticates with HTTP Basic (section
 * 2.3.1). The user is accepted when the endpoint answers 200 with an access_token.
 */
public class OAuthRealm extends UserRealm {

	private static final Logger LOGGER = LoggerFactory.getLogger(OAuthRealm.class);

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final URI tokenUrl;
	private final String clientAuthorization;
	private final HttpClient client;

	/**
	 * A null URL or client id fails at once, but a null secret becomes empty, so the header still
	 * has the form id:secret. URI.create throws IllegalArgumentException on a malformed URL. Id
	 * and secret are form-encoded before they are joined, so a colon in the id becomes %3A and
	 * cannot split the pair.
	 */
	public OAuthRealm(String tokenUrl, String clientId, String clientSecret) {
		Objects.requireNonNull(tokenUrl, "OAuth token url is null");
		Objects.requireNonNull(clientId, "OAuth client id is null");
		super.type = Type.OAUTH;
		this.tokenUrl = URI.create(tokenUrl);
		String secret = clientSecret == null ? "" : clientSecret;
		this.clientAuthorization = "Basic " + Base64.getEncoder().encodeToString(
				(encode(clientId) + ":" + encode(secret)).getBytes(StandardCharsets.UTF_8));
		// This sets only the connect limit of 10 seconds; each request also sets its own overall
		// timeout of 30 seconds.
		this.client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
	}

	@Override
	public boolean authenticate(Credential credential) throws UserRealmException {
		Objects.requireNonNull(credential, "credential is null");
		// A missing principal, or a null or empty password, is refused here without any request,
		// so an empty password never reaches the endpoint.
		if (credential.getPrincipal() == null || credential.getSecret() == null
				|| credential.getSecret().isEmpty())
			return false;

		// Each value is form-encoded, so a password a&b=c is sent as a%26b%3Dc and cannot add form
		// fields of its own.
		String form = "grant_type=password&username=" + encode(credential.getPrincipal())
				+ "&password=" + encode(credential.getSecret());
		HttpRequest request = HttpRequest.newBuilder(tokenUrl)
				.timeout(Duration.ofSeconds(30))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.header("Accept", "application/json")
				.header("Authorization", clientAuthorization)
				.POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8))
				.build();
		try {
			LOGGER.trace("Authenticating user {} at {}", credential.getPrincipal(), tokenUrl);
			HttpResponse<String> response = client.send(request,
					HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			// Any other status, for example 400 or 401, is an ordinary refusal and not an
			// exception.
			if (response.statusCode() != 200) {
				LOGGER.debug("Token endpoint refused user {}: HTTP {}", credential.getPrincipal(),
						response.statusCode());
				return false;
			}
			// A body that is not JSON makes readTree throw a Jackson exception, which is an
			// IOException and so lands in the catch below. A missing, non-text or empty
			// access_token means refusal.
			JsonNode token = MAPPER.readTree(response.body()).get("access_token");
			return token != null && token.isTextual() && !token.asText().isEmpty();
		} catch (IOException e) {
			LOGGER.error("Failed to reach token endpoint {}: {}", tokenUrl, e.toString());
			throw new UserRealmException("Failed to authenticate user: " + credential.getPrincipal(), e);
		} catch (InterruptedException e) {
			// The interrupt flag is set again before wrapping, so callers further up still see
			// that the thread was interrupted.
			Thread.currentThread().interrupt();
			throw new UserRealmException("Interrupted while authenticating user: " + credential.getPrincipal(), e);
		}
	}

	/**
	 * Form encoding in UTF-8: a space becomes + and reserved characters are percent-escaped.
	 */
	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
