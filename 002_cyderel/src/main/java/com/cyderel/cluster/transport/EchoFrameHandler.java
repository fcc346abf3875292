/*
 * Answers an incoming frame by writing the same frame back on the context it arrived on, so the
 * reply passes through the outbound handlers that sit ahead of this handler.
 */
package com.cyderel.cluster.transport;

import com.cyderel.cluster.DataFrame;
import com.cyderel.common.NamedEntity;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles Echo frame; frame is sent back to sender
 *
 *
 */
public class EchoFrameHandler extends NamedEntity implements InboundFrameHandler<DataFrame> {

    private static final Logger LOGGER = LoggerFactory.getLogger(EchoFrameHandler.class);

    /**
     * All instances share this counter and each constructor bumps it, which gives the names
     * EchoHandler1, EchoHandler2 and so on.
     */
    public static int counter = 1;

    public EchoFrameHandler() {
        super("EchoHandler"+counter++);
    }

    @Override
    public void handle(ChannelHandlerContext ctx, DataFrame frame) {
        LOGGER.info("Echoing frame:{}", frame);
        ctx.writeAndFlush(frame);
        System.out.println("Echoed frame:"+frame);
    }

}
