/*
 * Serves every non-API path from the wrapped static resource handler, and any path the files can't
 * satisfy gets a 307 redirect to the root. Paths under /api/ are left unhandled so the next
 * handler in the list can take them.
 */
package com.cyderel.bootstrap;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.server.handler.ResourceHandler;

/**
 * Serves static UI resources for non-API paths, redirecting unknown ones to the root.
 */
public class ResourceHandlerWrapper extends HandlerWrapper {

    public ResourceHandlerWrapper(ResourceHandler handler) {
        setHandler(handler);
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        String path = request.getRequestURI();
        if (isStaticResourceRequest(path)) {

            super.handle(target, baseRequest, request, response);
            if (!baseRequest.isHandled()) {
                response.setStatus(307);
                response.setHeader("Location", "/");
                baseRequest.setHandled(true);
            }
        }
    }

    /**
     * Only the prefix with its trailing slash counts; "/api" alone or "/apix" is treated as
     * static.
     */
    private boolean isStaticResourceRequest(String path) {
        return !path.startsWith("/api/");
    }

}
