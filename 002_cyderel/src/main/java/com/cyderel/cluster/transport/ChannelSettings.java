/*
 * Collects Netty channel options and their values for a transport to apply to its bootstrap; the
 * unchecked casts hold because addOption ties each value's type to its option.
 */
package com.cyderel.cluster.transport;

import io.netty.channel.ChannelOption;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ChannelSettings {

    private Map<ChannelOption<?>, Object> options = new HashMap<>();

    public <T> T addOption(ChannelOption<T> option, T value) {
        return (T) options.put(option, value);
    }

    public Collection<ChannelOption<?>> getAllOptions() {
        return options.keySet();
    }

    public <T> T getValue(ChannelOption<T> option) {
        return (T) options.get(option);
    }
}
