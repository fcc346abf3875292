/*
 * Receives vote responses from other nodes and passes each one to processRequestVoteResponse on
 * the shared Ranger instance; nothing is written back on the channel.
 */
package com.cyderel.cluster;

import com.cyderel.cluster.transport.InboundFrameHandler;
import com.cyderel.common.NamedEntity;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestVoteResponseHandler extends NamedEntity implements InboundFrameHandler<RequestVoteResponse> {
    private static final Logger LOGGER               = LoggerFactory.getLogger(RequestVoteResponseHandler.class);

    /**
     * Each constructor call uses and then increments this shared value, giving names such as
     * RequestVoteResponseHandler1.
     */
    private static short        counter              = 1;
    
    public RequestVoteResponseHandler() {
        super(RequestVoteResponseHandler.class.getSimpleName() +(counter++));
    }
    
    @Override
    public void handle(final ChannelHandlerContext ctx, final RequestVoteResponse frame) {
        // Any exception from processing is logged and caught here, so it is not rethrown to the
        // caller.
        try {
            LOGGER.trace("Processing frame:{}", frame);
            Ranger.instance().processRequestVoteResponse(frame);
        }    
        catch (Exception e) {
            LOGGER.error("Unexpected exception caught",e);
        }
    }

    
  
}
