/*
 * Holds per-request data for the web layer in a thread-local slot: query parameters, headers, the
 * user session, the auth token and the Jetty request. Callers push a context when a request
 * starts, read it through context() while handling the request, and pop it afterwards so that a
 * reused thread does not carry it into the next request. Reading with nothing pushed returns a
 * fresh context with empty maps and logs a warning.
 */
package com.cyderel.web;

import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.StringUtil;
import com.cyderel.entity.user.UserSession;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiRequestContext {
	private static final Logger LOGGER = LoggerFactory.getLogger(ApiRequestContext.class);
	/**
	 * getClientIpAddress checks these headers in this order, and the first one with a usable value
	 * wins.
	 */
	private static final String[] IP_HEADER_CANDIDATES = {
		"X-Forwarded-For",
        "Proxy-Client-IP",
        "WL-Proxy-Client-IP",
        "HTTP_X_FORWARDED_FOR",
        "HTTP_X_FORWARDED",
        "HTTP_X_CLUSTER_CLIENT_IP",
        "HTTP_CLIENT_IP",
        "HTTP_FORWARDED_FOR",
        "HTTP_FORWARDED",
        "HTTP_VIA",
        "REMOTE_ADDR" };
	
	/**
	 * An initial value is created only when context() runs on a thread before pushContext or after
	 * popContext, which is why it logs a warning.
	 */
	private static ThreadLocal<ApiRequestContext> requestContext = new ThreadLocal<ApiRequestContext>() {
		@Override
		protected ApiRequestContext initialValue() {
			LOGGER.warn("ApiRequestContext initialValue invoked");
			return new ApiRequestContext(new HashMap<String, List<String>>());
		}
	};
	
	private UserSession session;
	private Map<String, List<String>> queryParams;
	
	private Map<String, List<String>> headers;
	
	private String authToken;
	
	private Request request;
	
	public ApiRequestContext() {
		this.queryParams = new HashMap<String, List<String>>();
		this.headers = new HashMap<String, List<String>>();
	}
	
	public ApiRequestContext(Map<String, List<String>> params) {
		this.queryParams = params;
		this.headers = new HashMap<String, List<String>>();
	}
	
	public static ApiRequestContext context() {
		return requestContext.get();
	}
	
	public static void pushContext(ApiRequestContext ctx) {
		requestContext.set(ctx);
	}
	
	public static void popContext() {
		// Uses remove rather than setting null, so the next context() call on this thread gets a
		// fresh initial value.
		requestContext.remove();
	}
	
	public void addQueryParams(Map<String, List<String>> queryParams) {
		this.queryParams.putAll(queryParams);
	}
	
	public void addHeaders(Map<String, List<String>> headers) {
		this.headers.putAll(headers);
	}
	
	public String getHeaderValue(String key) {
		// Returns the first value only, or null when the header is absent or has an empty list.
		// Keys must match the stored key exactly, because the map is a plain HashMap.
		return CollectionUtil.isNullOrEmpty(headers.get(key))? null: headers.get(key).get(0);
	}
	
	public List<String> getHeaderMultiValues(String key) {
		return headers.get(key);
	}
	
	public UserSession getUserSession() {
		return session;
	}
	
	public void setUserSession(UserSession userSession) {
		this.session = userSession;
	}
	
	public boolean containsQueryParam(String key) {
		// The key passes through StringUtil.toUpper before lookup, so stored keys must be in that
		// form to match. With no map it returns false.
		return queryParams != null? queryParams.containsKey(StringUtil.toUpper(key)): false;
	}
	
	public void setRequest (Request request) {
		this.request = request;
	}
	
	public Request getRequest() {
		return request;
	}
	
	public String getAuthToken() {
		return authToken;
	}
	
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}
	
	/**
	 * Example: an X-Forwarded-For value of "unknown" is skipped and Proxy-Client-IP is tried next.
	 * If no header qualifies, the remote address of the Jetty request is used, or null when no
	 * request was set. A header value is returned as stored, without splitting.
	 */
	public String getClientIpAddress() {
        for (String header : IP_HEADER_CANDIDATES) {
            String ip =  getHeaderValue(header);
            if (ip != null && ip.length() != 0 && !"unknown".equalsIgnoreCase(ip)) {
                return ip;
            }
        }

        return request == null? null: request.getRemoteAddr();
    }

	@Override
	public String toString() {
		return session != null? session.toString(): queryParams.toString();
	}
}
