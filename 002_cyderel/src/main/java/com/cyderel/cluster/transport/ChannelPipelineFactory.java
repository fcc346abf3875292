/*
 * Builds each new channel's Netty pipeline from two ordered handler sets. Each set starts with the
 * fixed handlers a subclass returns from inboundHandlers() or outboundHandlers(), followed by
 * extra handlers registered through addInboundHandler or addOutboundHandler. initChannel appends
 * all outbound handlers first and all inbound ones after them. A handler shows up only in channels
 * initialized after it was added. Because the same instances go into every channel, Netty requires
 * each of them to be marked sharable.
 */
package com.cyderel.cluster.transport;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ChannelPipelineFactory<C extends Channel> extends ChannelInitializer<C> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChannelPipelineFactory.class);

    private List<ChannelHandler> inboundHandler;
    private List<ChannelHandler> outboundHandler;

    public ChannelPipelineFactory() {
        this(new ArrayList<>(), new ArrayList<>());
    }

    public ChannelPipelineFactory(List<ChannelHandler> inboundHandler, List<ChannelHandler> outboundHandler) {
        this.inboundHandler = inboundHandler;
        this.outboundHandler = outboundHandler;
    }


    public void addInboundHandler(ChannelHandler handler) {
        LOGGER.trace("Adding inbound event handler:{}", handler);
        this.inboundHandler.add(handler);
    }

    public void addOutboundHandler(ChannelHandler handler) {
        LOGGER.trace("Adding outbound event handler:{}", handler);
        this.outboundHandler.add(handler);
    }

    @Override
    protected void initChannel(C ch) throws Exception {
        // Outbound events travel from the tail toward the head, so a write from any inbound
        // handler passes every outbound handler, the registered extras before the fixed ones. For
        // example, fixed [A] and extra [B] give the pipeline A, B, then the inbound handlers, and
        // a write runs through B and then A.
        ch.pipeline().addLast(prepareOutboundHandlerList())
                     .addLast(prepareInboundHandlerList());
    }

    protected ChannelHandler[] prepareInboundHandlerList() {
        ChannelHandler[] pipelineHandlers = inboundHandlers();
        // For example, two fixed handlers and one registered handler give length 3; counter ends
        // at 2, so the registered handler lands at index 2.
        ChannelHandler[] all = new ChannelHandler[pipelineHandlers.length+inboundHandler.size()];

        int counter;
        for(counter=0; counter<pipelineHandlers.length; ++counter) {
            all[counter] = pipelineHandlers[counter];
        }
        for(int i=0; i<inboundHandler.size(); ++i) {
            all[counter+i] = inboundHandler.get(i);
        }
        return all;
    }

    protected ChannelHandler[] prepareOutboundHandlerList() {
        ChannelHandler[] pipelineHandlers = outboundHandlers();
        ChannelHandler[] all = new ChannelHandler[pipelineHandlers.length+outboundHandler.size()];

        int counter;
        for(counter=0; counter<pipelineHandlers.length; ++counter) {
            all[counter] = pipelineHandlers[counter];
        }
        for(int i=0; i<outboundHandler.size(); ++i) {
            all[counter+i] = outboundHandler.get(i);
        }
        return all;
    }

    public abstract ChannelHandler[] inboundHandlers();

    public abstract ChannelHandler[] outboundHandlers();
}
