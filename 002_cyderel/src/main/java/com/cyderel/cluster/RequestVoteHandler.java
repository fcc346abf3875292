/*
 * Answers incoming vote requests on a cluster connection: each RequestVote frame goes to the
 * shared Ranger instance, and any ballot it returns is written and flushed back over the same
 * channel.
 */
package com.cyderel.cluster;

import com.cyderel.cluster.transport.InboundFrameHandler;
import com.cyderel.common.NamedEntity;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestVoteHandler extends NamedEntity implements InboundFrameHandler<RequestVote> {
    private static final Logger LOGGER               = LoggerFactory.getLogger(RequestVoteHandler.class);

    /**
     * Shared by all instances; each constructor call uses the current value in the name and then
     * increments it, so the first handler is named RequestVoteHandler1.
     */
    private static short        counter              = 1;
    
    public RequestVoteHandler() {
        super(RequestVoteHandler.class.getSimpleName() +(counter++));
    }
    
    @Override
    public void handle(final ChannelHandlerContext ctx, final RequestVote frame) {
        /**
         * Process the vote request and write the ballot back on the ctx channel
         * 
         */
        LOGGER.debug("Received vote request:{}", frame);
        final RequestVoteResponse ballot = Ranger.instance().processRequestVote(frame);
        // A null ballot means no reply is sent on this channel.
        if (ballot == null) {
            return;
        }
        final ChannelFuture f = ctx.writeAndFlush(ballot);
        // The write is asynchronous; this listener only logs a failed send and does not retry it.
        f.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(final ChannelFuture future) throws Exception {
                if (!future.isSuccess()) {
                    LOGGER.error("Failed to send response",future.cause());
                }
            }
        });
    }

   

}
