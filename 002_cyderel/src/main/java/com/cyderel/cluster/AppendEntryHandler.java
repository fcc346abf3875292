/*
 * Handles an inbound append entry request by passing it to Ranger.instance().processAppendEntry
 * and writing any returned response back on the same channel. A listener on the write logs the
 * response and the cause if the write fails.
 */
package com.cyderel.cluster;

import com.cyderel.cluster.transport.InboundFrameHandler;
import com.cyderel.common.NamedEntity;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppendEntryHandler extends NamedEntity implements InboundFrameHandler<AppendEntryRequest> {
	private static final Logger LOGGER = LoggerFactory.getLogger(AppendEntryHandler.class);
	private static short counter = 1;
	
	public AppendEntryHandler() {
		// The static counter gives each instance its own name, for example AppendEntryHandler1 and
		// then AppendEntryHandler2.
		super(AppendEntryHandler.class.getSimpleName() + counter++);
	}
	
	@Override
	public void handle(ChannelHandlerContext ctx, AppendEntryRequest frame) {
		LOGGER.debug("[{}] Received append entry:{}", this.getName(), frame);
		
		try {
			final AppendEntryResponse resp = Ranger.instance().processAppendEntry(frame);
			// A null response means nothing is written back.
			if (resp != null) {
				ChannelFuture f = ctx.writeAndFlush(resp);
				f.addListener(new ChannelFutureListener() {
					@Override
					public void operationComplete(ChannelFuture future) throws Exception {
						if(! future.isSuccess()) {
							LOGGER.error("Failed to write:{}", resp, future.cause());
						}
					}
				});
			}
		} catch (Throwable e) {
			LOGGER.error("Unexpected exception caught", e);
		}
	}
}
