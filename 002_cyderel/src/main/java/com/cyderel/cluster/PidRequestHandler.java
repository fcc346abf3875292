/*
 * Answers a PidRequest by writing back a PidResponse that holds this node's endpoint from
 * Ranger.instance().getProcessId(); the request's node is only logged. Any exception, such as
 * Ranger not yet being instantiated, is logged and no reply is sent.
 */
package com.cyderel.cluster;

import com.cyderel.cluster.transport.InboundFrameHandler;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PidRequestHandler implements InboundFrameHandler<PidRequest> {

    private static final Logger LOGGER =
        LoggerFactory.getLogger(PidRequest.class);

    public String getName() {
        return PidRequestHandler.class.getCanonicalName();
    }

    @Override
    public void handle(ChannelHandlerContext ctx, PidRequest frame) {
        try {
            LOGGER.trace("Received process id request:{}", frame);
            ctx.writeAndFlush(new PidResponse(Ranger.instance().getProcessId()));
        } catch (Exception e) {
            LOGGER.error("Exception caught:{}", e);
        }
    }
}
