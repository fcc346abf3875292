/*
 * Supplies the handlers for a JSON-over-TCP pipeline. Inbound bytes are cut into whole JSON
 * objects, decoded as UTF-8 strings and dispatched by InboundFrameMapper. Outbound frames become
 * JSON strings and then UTF-8 bytes.
 */
package com.cyderel.cluster.transport;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInboundHandler;
import io.netty.channel.ChannelOutboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.json.JsonObjectDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class JsonPipelineFactory extends ChannelPipelineFactory<SocketChannel> {

	public JsonPipelineFactory() {
		
		super(new ArrayList(), 
				new ArrayList());
	}
	
	@Override
	public ChannelHandler[] inboundHandlers() {

		// New instances are built on each call, since JsonObjectDecoder keeps per-connection
		// buffer state.
		return new ChannelInboundHandler[] {
			
			new JsonObjectDecoder(),
			new StringDecoder(Charset.forName("UTF-8")),
			new InboundFrameMapper()
		};
	}

	@Override
	public ChannelHandler[] outboundHandlers() {

		return new ChannelOutboundHandler[] {
				
			new StringEncoder(Charset.forName("UTF-8")),
			new JsonEncoder()	
		};
	}
}
