/*
 * An inbound handler for forwarded replication. It passes each ReplicationRequest to the Ranger
 * singleton and writes the returned ReplicationResponse back on the channel the request arrived
 * on.
 */
package com.cyderel.cluster;

import com.cyderel.cluster.replication.ReplicationRequest;
import com.cyderel.cluster.replication.ReplicationResponse;
import com.cyderel.cluster.transport.InboundFrameHandler;
import com.cyderel.common.NamedEntity;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicationRequestHandler extends NamedEntity
    implements InboundFrameHandler<ReplicationRequest> {

    private static final Logger LOGGER =
        LoggerFactory.getLogger(ReplicationRequestHandler.class);

    static private short counter = 1;

    /**
     * Each instance gets a distinct name by adding a static counter, so the first is
     * ...ReplicationRequestHandler1 and the next ...ReplicationRequestHandler2.
     */
    public ReplicationRequestHandler() {
        super(ReplicationRequestHandler.class.getCanonicalName()
            .concat(counter++ + ""));
    }

    @Override
    public void handle(ChannelHandlerContext ctx, ReplicationRequest frame) {
        LOGGER.trace("Handling replication request received:{}", frame);
        // Any Throwable, including one caused by a null Ranger instance, is logged and no response
        // is sent, so the forwarding node waits until its own timeout.
        try {
            ReplicationResponse resp =
                Ranger.instance().processReplicationRequest(frame);
            writeAndFlush(ctx, resp);
        } catch (Throwable e) {
            LOGGER.error("Unexpected exception caught while handling replication request {}", frame, e);
        }
    }

}
