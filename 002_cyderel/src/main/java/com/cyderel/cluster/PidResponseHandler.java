/*
 * Receives PidResponse frames and only traces them. Each instance is named from the class name
 * plus a static counter, so the first is ...PidResponseHandler1 and the next
 * ...PidResponseHandler2.
 */
package com.cyderel.cluster;

import com.cyderel.cluster.transport.InboundFrameHandler;
import com.cyderel.common.NamedEntity;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PidResponseHandler extends NamedEntity
    implements
        InboundFrameHandler<PidResponse> {

    private static final Logger LOGGER =
        LoggerFactory.getLogger(PidResponseHandler.class);

    private static short counter = 1;

    public PidResponseHandler() {
        super(PidResponseHandler.class.getCanonicalName().concat("" + counter++));
    }

    @Override
    public void handle(ChannelHandlerContext ctx, PidResponse frame) {
        LOGGER.trace("Handler:{} PidRequest: {}", getName(), frame);
    }
}
