/*
 * Netty inbound handler that reports newly connected channels to a callback supplied at
 * construction.
 */
package com.cyderel.cluster;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.function.Consumer;

/**
 * Passes each channel that becomes active to the consumer.
 */
public class ConnectEventHandler extends ChannelInboundHandlerAdapter {
	private Consumer<Channel> consumer;

	public ConnectEventHandler(Consumer<Channel> consumer) {
		this.consumer = consumer;
	}
	
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		// The consumer sees the channel before later handlers do; if it throws,
		// super.channelActive is skipped.
		this.consumer.accept(ctx.channel());
		super.channelActive(ctx);
	}
}
