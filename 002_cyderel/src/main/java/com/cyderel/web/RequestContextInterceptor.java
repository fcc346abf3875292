package com.cyderel.web;

import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.StringUtil;
import com.cyderel.entity.user.User;
import com.cyderel.entity.user.UserSession;
import com.cyderel.persistence.PersistenceServiceFactory;
import com.cyderel.persistence.ops.PersistenceException;

import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.UriInfo;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request filter that is invoked before any request is dispatched. It pulls up the request specific
 * info from current request and pushes it into a {@link ApiRequestContext} object, which can be
 * pulled from thread at any time
 * 
 */
@Provider
@Priority(2)
public class RequestContextInterceptor implements ContainerRequestFilter, RequestPreprocessor {

  private static final Logger LOGGER = LoggerFactory.getLogger(RequestContextInterceptor.class);

  private static final String AUTHORIZATION_PROPERTY = "Authorization";
  private static final String AUTHENTICATION_SCHEME_BEARER = "Bearer";
  private static final String AUTHENTICATION_SCHEME_BASIC = "Basic";
  private static final String SPACE = " ";

  /**
   * Method that grabs required metadata from each request and dumps into context object. The
   * request context is bound with the thread in request and would be available anytime later inside
   * request processor chain.
   */
  @Override
  public void filter(ContainerRequestContext context) throws IOException {
    LOGGER.trace("Executing RequestContext interceptor for context: {}", context);
    if(context.getUriInfo().getAbsolutePath().toString().contains("/api/widget/share"))
      return;
    ApiRequestContext ctx = new ApiRequestContext();
    Map<String, List<String>> headers = context.getHeaders();
    ctx.addHeaders(headers);
    LOGGER.trace("Request headers {}", headers);
    UriInfo uri = context.getUriInfo();
    Map<String, List<String>> params = uri.getQueryParameters();
    ctx.addQueryParams(params);
    LOGGER.trace("Request params {}", params);
    ctx.setUserSession(getUserSessionInfo(headers));
    LOGGER.trace("Pushed context {} ", ctx);
    ApiRequestContext.pushContext(ctx);
  }

  private UserSession getUserSessionInfo(Map<String, List<String>> headers) throws IOException{
    String authorization= getHeaderValue(AUTHORIZATION_PROPERTY,headers);
    if (!StringUtil.isBlank(authorization))
      if (authorization.startsWith(AUTHENTICATION_SCHEME_BEARER)) { // Check if the HTTP
                                                                 // Authorization
                                                                 // header is present and
                                                                 // formatted
                                                                 // correctly
        String token = authorization.replaceFirst(AUTHENTICATION_SCHEME_BEARER + SPACE, ""); // Extract the token from the HTTP Authorization header
        String userId = JWTUtil.getUserDetails(token);
        if (userId != null) { // on successful token validation, user can be authorized and session
          // info can be returned
          try {
            return PersistenceServiceFactory.getPersistenceService().userOps().fetchUserSession(token);
          }catch(PersistenceException e) {
            LOGGER.error("Exception caught while fetching user session");
            throw new IOException(e);
          }
        }
      }else if(authorization.startsWith(AUTHENTICATION_SCHEME_BASIC)) {
        String token = authorization.replaceFirst(AUTHENTICATION_SCHEME_BASIC + SPACE, "");

        String decodedToken = new String(Base64.getDecoder().decode(token.trim()), StandardCharsets.UTF_8); // Base64-decoded "user:password" string
        String[] credentials = decodedToken.split(":", 2);
        if(credentials.length == 2) {
          String userName = credentials[0];
          User user;
          try {
            user = new AuthFilter().authenticateUser(userName, credentials[1]);
          } catch(Exception e) { // no session for a wrong password or an unknown or inactive user
            return null;
          }
          String userAgent = getHeaderValue("User-Agent", headers);
          return UserSession.builder().userId(user.getId()).device(userAgent).active(true).build();

        }
      }
    return null;
  }

  public String getHeaderValue(String key, Map<String, List<String>> headers) {
    return CollectionUtil.isNullOrEmpty(headers.get(key)) ? null : headers.get(key).get(0);
  }
}
