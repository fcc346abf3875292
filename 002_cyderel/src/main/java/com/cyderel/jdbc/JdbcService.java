package com.cyderel.jdbc;

import jakarta.inject.Inject;

import org.apache.calcite.avatica.metrics.noop.NoopMetricsSystem;
import org.apache.calcite.avatica.remote.Handler;
import org.apache.calcite.avatica.remote.JsonHandler;
import org.apache.calcite.avatica.remote.LocalService;

/**
 * Answers Avatica JSON requests under /api/jdbc through CyderelMeta. Bound for injection in
 * CyderelWebApp; the request is handled on the caller's thread, inside its ApiRequestContext.
 */
public class JdbcService {

	@Inject
	private CyderelMeta meta;

	/** The Avatica JSON answer and its HTTP status (500 with an Avatica error body on failure). */
	public Handler.HandlerResponse<String> handle(String request) {
		return new JsonHandler(new LocalService(meta), NoopMetricsSystem.getInstance()).apply(request);
	}
}
