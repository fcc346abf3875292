/*
 * Request filter bound by @Authenticate that decides whether the caller may use the matched
 * resource method. PermitAll methods pass untouched and DenyAll methods get a 403. Otherwise the
 * first Authorization value is checked using the scheme named by the method's @Authenticate type.
 * That is either a bearer JWT matched to a stored active session, or a Basic user name and
 * password checked against the user's realm. The resulting role is compared with @RolesAllowed.
 * Each rejection uses abortWith, and paths under /api/jdbc get an Avatica error body with a Basic
 * challenge.
 */
package com.cyderel.web;

import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.cyderel.common.lang.Credential;
import com.cyderel.common.util.StringUtil;
import com.cyderel.entity.user.User;
import com.cyderel.entity.user.UserRole;
import com.cyderel.entity.user.UserSession;
import com.cyderel.ext.realm.RealmFactory;
import com.cyderel.ext.realm.UserRealm;
import com.cyderel.jdbc.AvaticaJdbcHelper;
import com.cyderel.persistence.PersistenceServiceFactory;
import com.cyderel.persistence.ops.PersistenceException;
import com.cyderel.web.rest.response.DefaultPayload;
import com.cyderel.web.rest.service.UserService;

import jakarta.annotation.Priority;
import jakarta.annotation.security.DenyAll;
import jakarta.annotation.security.PermitAll;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.calcite.avatica.remote.Handler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAX-RS runs request filters in ascending priority order, so this filter runs before name-bound
 * request filters that have higher values.
 */
@Priority(1)
@Provider
@Authenticate
public class AuthFilter implements ContainerRequestFilter {
	private static final Logger LOGGER = LoggerFactory.getLogger(AuthFilter.class);
	private static final String AUTHORIZATION_PROPERTY = "Authorization";
	private static final String AUTHENTICATION_SCHEME_BEARER = "Bearer";
	private static final String AUTHENTICATION_SCHEME_BASIC = "Basic";
	private static final String SPACE = " ";
	private static final String WWW_AUTHENTICATE = "WWW-Authenticate";
	private static final String BASIC_CHALLENGE = "Basic realm=\"cyderel\"";
	
	/**
	 * Injected by the runtime. It names the resource method the request matched, and that method's
	 * annotations drive every decision in this filter.
	 */
	@Context
	private ResourceInfo resourceInfo;

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		LOGGER.trace("Executing BasicAuthFilter on request: {}", requestContext);
		// on rest resource, If permits all then bypass authentication
		Method method = resourceInfo.getResourceMethod();
		if (method.isAnnotationPresent(PermitAll.class)) {
			return;
		} else if (method.isAnnotationPresent(DenyAll.class)) {
			requestContext
					.abortWith(Response.status(Response.Status.FORBIDDEN)
							.entity(new DefaultPayload("Operation is protected")).build());
			return;
		}

		// Fetch authorization header
		final MultivaluedMap<String, String> headers = requestContext.getHeaders();

		// Only the first value of this list is used later on.
		final List<String> authorization = headers.get(AUTHORIZATION_PROPERTY);
		// If no authorization information present; block access
		if (authorization == null || authorization.isEmpty()) {
			// JDBC clients get an Avatica error body, while other clients get a 401 with a JSON
			// payload carrying MISSING_AUTH_INFO.
			if (isJdbcResourceRequest(requestContext)) {
				Handler.HandlerResponse<String> response = AvaticaJdbcHelper
						.unauthenticatedErrorResponse(
								new Exception(ResponseCode.MISSING_AUTH_INFO.val()));

				// the challenge makes the Avatica client send its BASIC credentials
				requestContext
						.abortWith(Response.status(response.getStatusCode())
								.header(WWW_AUTHENTICATE, BASIC_CHALLENGE)
								.entity(response.getResponse()).build());
			} else {

				requestContext
						.abortWith(Response.status(Response.Status.UNAUTHORIZED)
								.entity(new DefaultPayload(ResponseCode.MISSING_AUTH_INFO))
								.build());
			}

			return;
		}

		// The scheme comes from the method's own @Authenticate annotation, which is BEARER when no
		// type is given.
		AuthenticationType authenticationType = method.getAnnotation(Authenticate.class).type();

		if (authenticationType == AuthenticationType.BEARER) {
			doBearerAuthentication(requestContext, method, authorization.get(0));
		} else {
			doBasicAuthentication(requestContext, method, authorization.get(0));
		}
	}

	/**
	 * Expects a header of the form "Basic <base64 of user:password>". A wrong prefix or a decoded
	 * value with no colon falls through to the 401 at the bottom.
	 */
	private void doBasicAuthentication(ContainerRequestContext requestContext, Method method,
			String authHeaderValue) {
		// Get encoded value of username password
		if (authHeaderValue.startsWith(AUTHENTICATION_SCHEME_BASIC)) {
			String token = authHeaderValue.replaceFirst(AUTHENTICATION_SCHEME_BASIC + SPACE, "");
			String decodedToken = new String(Base64.getDecoder().decode(token.trim()),
					StandardCharsets.UTF_8);
			// A limit of 2 splits only at the first colon, so a decoded "u:p:w" gives the user "u"
			// and the password "p:w".
			final String[] credentials = decodedToken.split(":", 2);
			if (credentials.length == 2) {
				String userName = credentials[0];
				String password = credentials[1];
				try {
					User user = authenticateUser(userName, password);
					// the role as at login
					checkRolesAllowed(requestContext, method, new UserService().getUserRole(user.getId()));
				} catch (Exception e) {
					// Any exception from the user lookup, the password check or the role fetch
					// lands here. For JDBC paths that exception goes into the Avatica error body;
					// other callers get a fixed INVALID_AUTH_HEADER payload.
					if (isJdbcResourceRequest(requestContext)) {
						Handler.HandlerResponse<String> response = AvaticaJdbcHelper
								.unauthenticatedErrorResponse(e);
						requestContext
								.abortWith(Response.status(response.getStatusCode())
										.header(WWW_AUTHENTICATE, BASIC_CHALLENGE)
										.entity(response.getResponse()).build());
					} else {
						requestContext
								.abortWith(Response.status(Response.Status.UNAUTHORIZED)
										.entity(new DefaultPayload(ResponseCode.INVALID_AUTH_HEADER))
										.build());
					}

				}
				// Returning here skips the final abort, which is kept for malformed headers.
				return;
			}
		}

		requestContext.abortWith(
				Response.status(Response.Status.UNAUTHORIZED)
						.entity(new DefaultPayload(ResponseCode.INVALID_AUTH_HEADER)).build());
	}

	/**
	 * The token must yield a user id, a session stored under that token must exist and be active,
	 * and the session's user must equal the token's user. Only then are roles checked, using the
	 * role the session was authorized as.
	 */
	private void doBearerAuthentication(ContainerRequestContext requestContext, Method method,
			String authHeaderValue) throws IOException {
		if (authHeaderValue.startsWith(AUTHENTICATION_SCHEME_BEARER)) {
			String token = authHeaderValue.replaceFirst(AUTHENTICATION_SCHEME_BEARER + SPACE, "");

			// Validate the token
			String userId = null;
			try {
				// An expired or unverifiable token leaves userId null, so the else branch below
				// also answers with a 401.
				userId = JWTUtil.getUserDetails(token);
			} catch (TokenExpiredException decodeException) {
				requestContext
						.abortWith(Response.status(Response.Status.UNAUTHORIZED)
								.entity(new DefaultPayload(ResponseCode.INVALID_AUTH_HEADER))
								.build());

			} catch (JWTVerificationException verificationException) {
				requestContext
						.abortWith(Response.status(Response.Status.UNAUTHORIZED)
								.entity(new DefaultPayload(ResponseCode.INVALID_AUTH_HEADER))
								.build());
			}

			if (userId != null) {
				// A persistence failure during this lookup leaves filter as an IOException.
				UserSession session = getUserSession(token);
				if (session != null && session.isActive() && StringUtil.safeEquals(session.getUserId(), userId)) {
					checkRolesAllowed(requestContext, method, session.getAuthorizedAs());
				} else {
					requestContext
							.abortWith(Response.status(Response.Status.FORBIDDEN)
									.entity(new DefaultPayload(ResponseCode.INCORRECT_SESSION_INFO))
									.build());
				}
			} else {
				requestContext
						.abortWith(Response.status(Response.Status.UNAUTHORIZED)
								.entity(new DefaultPayload(ResponseCode.INVALID_AUTH_HEADER))
								.build());
			}

		} else {
			requestContext
					.abortWith(Response.status(Response.Status.UNAUTHORIZED)
							.entity(new DefaultPayload(ResponseCode.INVALID_AUTH_HEADER))
							.build());
		}
	}

	private void checkRolesAllowed(ContainerRequestContext requestContext, Method method, UserRole role) {
		if (method.isAnnotationPresent(RolesAllowed.class)) {
			RolesAllowed rolesAnnotation = method.getAnnotation(RolesAllowed.class);
			Set<String> rolesSet = new HashSet<>(Arrays.asList(rolesAnnotation.value()));
			if (!rolesSet.contains(role.name())) {
				requestContext
						.abortWith(
								Response.status(Response.Status.FORBIDDEN)
										.entity(new DefaultPayload(
												ResponseCode.INSUFFICIENT_PRIVILEGE))
										.build());
			}
		}
	}

	private UserSession getUserSession(String token) throws IOException {
		UserSession session = null;
		try {
			session = PersistenceServiceFactory.getPersistenceService().userOps()
					.fetchUserSession(token);
		} catch (PersistenceException e) {
			LOGGER.error("Exception caught while querying user session");
			throw new IOException(e);
		}

		return session;
	}

	/**
	 * Looks the user up by name, then rejects inactive users before any password check. Each
	 * failure throws a plain Exception whose message names the reason.
	 */
	public User authenticateUser(String userName, String pwd) throws Exception {
		User user = PersistenceServiceFactory.getPersistenceService().userOps()
				.getUserByName(userName);

		if (user != null) {
			if (!user.isActive()) {
				LOGGER.debug("User is not active: {}", user);
				throw new Exception("User is not active");
			}
			boolean success = false;

			// A NATIVE user passes when the stored secret equals StringUtil.sha512Hex of the given
			// password. A user of any other realm is checked by that realm from RealmFactory,
			// using a Credential built from the name and password.
			if (UserRealm.Type.NATIVE == user.getRealm()) {

				success = StringUtil.safeEquals(user.getSecret(), StringUtil.sha512Hex(pwd));
			} else {
				UserRealm realm = RealmFactory.getInstance().getRealm(user.getRealm());
				success = realm.authenticate(new Credential(userName, pwd));
			}

			if (!success) {
				LOGGER.debug("User authentication failed");
				throw new Exception("User authentication failed");
			}
			return user;
		} else {
			LOGGER.debug("User doesn't exists");
			throw new Exception("User doesn't exists");
		}
	}
	
    /**
     * Picks the error format: a request path starting with /api/jdbc is answered in the form the
     * Avatica JDBC client expects.
     */
    private boolean isJdbcResourceRequest(ContainerRequestContext requestContext) {
		String path = requestContext.getUriInfo().getRequestUri().getPath();
		LOGGER.info("base path {} : ", path);
		return path.startsWith("/api/jdbc");
	}
}
