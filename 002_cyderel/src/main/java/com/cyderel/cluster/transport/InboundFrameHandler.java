package com.cyderel.cluster.transport;

import com.cyderel.cluster.DataFrame;
import com.cyderel.common.NameAware;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for inbound Data frames. Inbound frame handler is specific to a
 * DataFrame type.
 * 
 *
 * @param <T>
 */
public interface InboundFrameHandler<T extends DataFrame> extends NameAware {

	static final Logger LOGGER = LoggerFactory.getLogger(InboundFrameHandler.class);
	
	/**
	 * Handles the inbound dataframe messages transmitted by RANGER nodes.
	 * 
	 * @param ctx
	 * @param frame
	 */
	void handle(ChannelHandlerContext ctx, T frame);
	
	/**
	 * Null frames are ignored. The write is asynchronous, so a failure is only seen in this
	 * listener, which logs it with its cause; the caller is never told.
	 */
	default void writeAndFlush(ChannelHandlerContext ctx, final DataFrame frame) {

		if(frame != null) {

			ChannelFuture f = ctx.writeAndFlush(frame);
			f.addListener(new ChannelFutureListener() {

				@Override
				public void operationComplete(ChannelFuture future) throws Exception {

					if(!future.isSuccess()) {

						LOGGER.error("Failed to write:{}", frame, future.cause());
					}
				}
			
			});
		}
	}
}
