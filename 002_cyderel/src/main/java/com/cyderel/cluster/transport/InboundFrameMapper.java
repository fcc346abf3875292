/*
 * Turns each inbound JSON string into a DataFrame and passes it to the handler registered for that
 * frame's concrete class. The handler table is static and filled once when the class loads, so
 * every mapper instance, and with it every channel, shares the same handler objects. A frame whose
 * class has no entry is logged and dropped. A parse or handler failure reaches exceptionCaught,
 * which only logs it.
 */
package com.cyderel.cluster.transport;

import com.cyderel.cluster.AppendEntryHandler;
import com.cyderel.cluster.AppendEntryRequest;
import com.cyderel.cluster.AppendEntryResponse;
import com.cyderel.cluster.AppendEntryResponseHandler;
import com.cyderel.cluster.DataFrame;
import com.cyderel.cluster.PidRequest;
import com.cyderel.cluster.PidRequestHandler;
import com.cyderel.cluster.PidResponse;
import com.cyderel.cluster.PidResponseHandler;
import com.cyderel.cluster.ReplicationRequestHandler;
import com.cyderel.cluster.ReplicationResponseHandler;
import com.cyderel.cluster.RequestVote;
import com.cyderel.cluster.RequestVoteHandler;
import com.cyderel.cluster.RequestVoteResponse;
import com.cyderel.cluster.RequestVoteResponseHandler;
import com.cyderel.cluster.replication.ReplicationRequest;
import com.cyderel.cluster.replication.ReplicationResponse;
import com.cyderel.common.util.ObjectUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the inbound messages and maps with the related
 * inbound frame handler.
 * 
 *
 */
public class InboundFrameMapper extends SimpleChannelInboundHandler<String> {

	private static final Logger LOGGER = LoggerFactory.getLogger(InboundFrameMapper.class);

	/**
	 * Keyed by canonical class name. Each key must match its handler's type parameter, because
	 * findHandler casts the value without a check.
	 */
	private static final Map<String, InboundFrameHandler<? extends DataFrame>> handlers = new HashMap<>();
	
	static {
		
		handlers.put(RequestVote.class.getCanonicalName(), new RequestVoteHandler());
		handlers.put(RequestVoteResponse.class.getCanonicalName(), new RequestVoteResponseHandler());
		handlers.put(AppendEntryRequest.class.getCanonicalName(), new AppendEntryHandler());
		handlers.put(AppendEntryResponse.class.getCanonicalName(), new AppendEntryResponseHandler());
		handlers.put(PidRequest.class.getCanonicalName(), new PidRequestHandler());
		handlers.put(PidResponse.class.getCanonicalName(), new PidResponseHandler());
		handlers.put(ReplicationRequest.class.getCanonicalName(), new ReplicationRequestHandler());
		handlers.put(ReplicationResponse.class.getCanonicalName(), new ReplicationResponseHandler());
		
		LOGGER.info("Inbound frame handlers:{}", handlers);
	}
	
	public InboundFrameMapper() {
		
	}
	
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, String msg) throws Exception {

		LOGGER.trace("Inbound frame string:{}", msg);
		// The runtime class of the result, not DataFrame itself, decides which handler is picked
		// below.
		DataFrame df = ObjectUtil.fromJson(msg, DataFrame.class);
		LOGGER.trace("DataFrame received :{}", df);
		
		InboundFrameHandler<DataFrame> handler = findHandler(df);
		
		if(handler != null) {

			handler.handle(ctx, df);
		}
		else {
			
			LOGGER.warn("No handler found for dataframe:{}", df);
		}
	}
	
	private <T extends DataFrame> InboundFrameHandler<T> findHandler(T frame) {
		
		// This is an exact match on the runtime class, so a subclass of a registered frame type
		// finds no entry and gets null.
		return (InboundFrameHandler) handlers.get(frame.getClass().getCanonicalName());
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {

		// Logs only; the exception is not passed on along the pipeline and the channel is not
		// closed here.
		LOGGER.error("Exception caught", cause);
	}
}
