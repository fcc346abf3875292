/*
 * Outbound step that turns each JsonDataFrame into its JSON string through toJson. Messages of
 * other types are not matched by this encoder and pass on unchanged.
 */
package com.cyderel.cluster.transport;

import com.cyderel.cluster.JsonDataFrame;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonEncoder extends MessageToMessageEncoder<JsonDataFrame> {

	private static final Logger LOGGER = LoggerFactory.getLogger(JsonEncoder.class);
	
	@Override
	protected void encode(ChannelHandlerContext ctx, JsonDataFrame msg, List<Object> out) throws Exception {

		LOGGER.trace("Encoding {} into JSON string", msg);	
		if(msg != null) {
			
			out.add(msg.toJson());
		}
	}
}
