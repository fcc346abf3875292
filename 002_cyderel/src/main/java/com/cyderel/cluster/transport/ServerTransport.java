/*
 * Runs a Netty TCP server that accepts cluster connections on one port and installs the given
 * pipeline on each accepted channel. The event loop groups are created in the constructor. start
 * binds through start0 and keeps the resulting future, and shutdown releases both groups. start
 * retries only when the wait for the bind is interrupted; any other failure is wrapped in
 * TransportException at once.
 */
package com.cyderel.cluster.transport;

import com.cyderel.cluster.ClusterNodeProvider;
import com.cyderel.common.util.CollectionUtil;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transport that handles the bootstrapping process and incoming
 * server requests.
 * 
 *
 */
public final class ServerTransport {

	private static final Logger LOGGER = LoggerFactory.getLogger(ServerTransport.class);
	
	private static final int BOOTSTRAP_RETRY_COUNT = 3;
	
	private int port;
	
	/**
	 * Accepts incoming connections, while child runs I/O for the accepted channels.
	 */
	private EventLoopGroup parent;
	
	private EventLoopGroup child;
	
	private ChannelSettings settings;
	
	private ChannelFuture channelFuture;
	
	private ChannelInitializer<SocketChannel> handler;
	
	public ServerTransport(int port, ChannelPipelineFactory<SocketChannel> handler) {
	
		this(port, handler, null);
	}
	
	public ServerTransport(int port, ChannelPipelineFactory<SocketChannel> handler, ChannelSettings settings) {

		// Accepts ports 1 through 65535.
		if(port <= 0 || port > 65535) {

			throw new IllegalArgumentException("Invalid port value:" + port);
		}
		this.port = port;
		// Both groups exist from construction on, so shutdown has something to release even if
		// start never ran.
		this.parent = new NioEventLoopGroup();
		this.child = new NioEventLoopGroup();
		this.settings = settings;
		Objects.requireNonNull(handler, "handler is null");
		this.handler = handler;
	}
	
	public ChannelFuture start0() throws InterruptedException {

		LOGGER.info("Starting transport server on port: {}", port);
		ServerBootstrap bootstrap = new ServerBootstrap();
		bootstrap = bootstrap.group(parent, child).channel(NioServerSocketChannel.class);
		// The initializer runs once per accepted channel. AUTO_CLOSE closes a channel as soon as a
		// write to it fails.
		bootstrap.childHandler(handler)
			.childOption(ChannelOption.SO_KEEPALIVE, true)
			.childOption(ChannelOption.AUTO_READ, true)
			.childOption(ChannelOption.AUTO_CLOSE, true);
		
		if(settings != null && !CollectionUtil.isNullOrEmpty(settings.getAllOptions())) {

			
		}
		
		LOGGER.info("Binding the server socket channel with port {}", port);
		// sync blocks until the bind finishes and rethrows its failure. A port already in use
		// therefore surfaces here and is wrapped by start without a retry.
		return bootstrap.bind(port).sync();
	}
	
	public ChannelFuture start() throws TransportException {

		int retryCount = BOOTSTRAP_RETRY_COUNT;
		
		while(--retryCount > 0) {
			
			try {
				
				channelFuture = start0();
				return channelFuture;
			} 
			catch (InterruptedException e) {

				// An interrupted bind wait is logged, and the loop then tries start0 again.
				LOGGER.error("Ranger bootstrap process has been interrupted {}", e.getMessage());
				LOGGER.error("Bootstrap retry count: {}", retryCount);
			}
			catch(Throwable t) {
				
				LOGGER.error("Caught exception during RANGER startup: {}", t.getMessage());
				throw new TransportException(t); 
			}
		}
		
		LOGGER.error("Unexpected  startup state of transport server");
		// Reached only when every attempt was interrupted.
		throw new TransportException("Unexplained startup state of transport server");
	}
	
	public void shutdown() {
		
		LOGGER.info("Shutting down transport server");
		try {
				
			if(parent != null) {
				
				LOGGER.trace("Shutting down parent event loop");
				// shutdownGracefully starts termination and returns at once, so this method does
				// not wait for the loops to stop.
				parent.shutdownGracefully();
				LOGGER.debug("Parent event loop has been shutdown");
			}
			
			if(child != null) {
				
				LOGGER.trace("Shutting down child event loop");
				child.shutdownGracefully();
				LOGGER.debug("Child event loop has been shutdown");
			}
		}
		catch(Throwable t) {
		
			LOGGER.info("Exception caught while shutting down transport server: {}", t.getMessage());
			LOGGER.debug("Exception caught:", t);
		}
	}
	
	public static void main(String[] args) throws TransportException {
		
		// Standalone entry point that binds the JSON pipeline on the default transport port.
		ServerTransport server = new ServerTransport(ClusterNodeProvider.TRANSPORT_PORT, new JsonPipelineFactory());
		server.start();
	}
}
