/*
 * Opens outbound TCP connections through a Netty Bootstrap that the constructor sets up once, with
 * its own NIO event loop group, the given channel initializer and any channel options.
 * newConnection returns at once with a ChannelFuture that completes when the connect succeeds or
 * fails. shutdown gracefully stops the event loop group created here. main connects to a local
 * node, sends one EchoFrame as JSON and waits for the channel to close.
 */
package com.cyderel.cluster.transport;

import com.cyderel.cluster.ClusterNodeProvider;
import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.ObjectUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class ClientTransport {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientTransport.class);

    private Bootstrap bootstrap;
    private ChannelSettings settings;

    private static final String LOCALHOST = "localhost";

    public ClientTransport(ChannelInitializer<SocketChannel> handler) {
        this(handler, null);
    }

    public ClientTransport(ChannelInitializer<SocketChannel> handler, ChannelSettings settings) {
        this.settings = settings;

        EventLoopGroup group = new NioEventLoopGroup();

        this.bootstrap = new Bootstrap();
        this.bootstrap.group(group);
        this.bootstrap.channel(NioSocketChannel.class);
        this.bootstrap.handler(handler);

        // Null settings or an empty option set leaves Netty's defaults in place.
        if(this.settings != null && !CollectionUtil.isNullOrEmpty(this.settings.getAllOptions())) {
            for(ChannelOption<?> co : this.settings.getAllOptions()) {
                // The wildcard option is cast to ChannelOption<Object> only so that
                // bootstrap.option accepts the value read back for the same key.
                this.bootstrap.option((ChannelOption<Object>) co, this.settings.getValue((ChannelOption<Object>) co));
            }
        }
    }
    public ChannelFuture newConnection(Endpoint pn) {
        return newConnection(pn.getIp(), pn.getPort());
    }

    public ChannelFuture newConnection(String inetHost, int port) {
        LOGGER.debug("Outbound connection to node {} port {}", inetHost, port);
        return bootstrap.connect(inetHost, port);
    }

    public void shutdown() {
        LOGGER.info("Shutting down client transport");
        bootstrap.config().group().shutdownGracefully();
    }

    public static void main(String[] args) throws InterruptedException {
        LOGGER.info("Starting CydeRel client...");
        ClientTransport transport = new ClientTransport(new JsonPipelineFactory(), null);
        try {
            // sync() waits for the connect and rethrows its failure, so a refused connection skips
            // the write and goes straight to shutdown in finally.
            ChannelFuture f = transport.newConnection(LOCALHOST, ClusterNodeProvider.TRANSPORT_PORT).sync();
            f.channel().writeAndFlush(ObjectUtil.toJson(new EchoFrame("Echo")));
            System.out.println("Have written Json");
            f.channel().closeFuture().sync();
        } finally {
            transport.shutdown();
        }
    }
}
