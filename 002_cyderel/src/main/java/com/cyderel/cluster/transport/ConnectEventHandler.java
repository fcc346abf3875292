package com.cyderel.cluster.transport;

import com.cyderel.cluster.PidRequest;
import com.cyderel.cluster.Ranger;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles channel connection events generated when a client/server creates a network
 * connection to a remote node. Sends an identification request to remote node to exchange
 * the process identities.
 *
 */
@ChannelHandler.Sharable
public class ConnectEventHandler<C extends Channel> extends ChannelInboundHandlerAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectEventHandler.class);

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        LOGGER.debug("Channel active:{}", ctx.channel());
        // Both ends run this handler, so each side sends its own process id.
        ctx.writeAndFlush(new PidRequest(Ranger.instance().getProcessId()));
        super.channelActive(ctx);
    }
}
