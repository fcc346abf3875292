package com.cyderel.bootstrap;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Host and bound port of the running HTTP connector.
 */
@Getter
@Builder
@ToString
public class HttpServerInfo {

	private final String host;

	private final int port;
}
