/*
 * Passes each inbound append entry response to Ranger.instance().processAppendEntryResponse after
 * a debug log; nothing is written back on the channel.
 */
package com.cyderel.cluster;

import com.cyderel.cluster.transport.InboundFrameHandler;
import com.cyderel.common.NamedEntity;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppendEntryResponseHandler extends NamedEntity implements InboundFrameHandler<AppendEntryResponse> {
	private static final Logger LOGGER = LoggerFactory.getLogger(AppendEntryResponseHandler.class);
	private static short counter = 1;
	
	public AppendEntryResponseHandler() {
		super(AppendEntryResponseHandler.class.getSimpleName() + counter++);
	}
	
	@Override
	public void handle(ChannelHandlerContext ctx, AppendEntryResponse frame) {
		LOGGER.debug("Handling AppendEntryResponse data frame:{}", frame);
		// There is no catch here, so any exception from processing propagates to the caller of
		// handle.
		Ranger.instance().processAppendEntryResponse(frame);
	}
}
