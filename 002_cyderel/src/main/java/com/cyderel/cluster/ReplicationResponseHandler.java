package com.cyderel.cluster;

import com.cyderel.cluster.replication.ReplicationResponse;
import com.cyderel.cluster.transport.InboundFrameHandler;
import com.cyderel.common.NamedEntity;

import io.netty.channel.ChannelHandlerContext;

/**
 * Hands the leader's answer to a forwarded replication request to the Ranger singleton, which
 * completes the waiting future.
 */
public class ReplicationResponseHandler extends NamedEntity implements InboundFrameHandler<ReplicationResponse> {

    public ReplicationResponseHandler() {
        super(ReplicationResponseHandler.class.getSimpleName());
    }

    @Override
    public void handle(ChannelHandlerContext ctx, ReplicationResponse frame) {
        Ranger.instance().processReplicationResponse(frame);
    }
}
