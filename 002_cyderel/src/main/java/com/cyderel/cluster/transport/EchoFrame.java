/*
 * A JSON data frame for echo round trips that carries a name and a creation time in epoch
 * milliseconds. The JSON creator reads only the name and sets ctime to the current time, while the
 * two-argument constructor lets the caller set it.
 */
package com.cyderel.cluster.transport;

import com.cyderel.cluster.JsonDataFrame;
import com.cyderel.common.util.DateTimeUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("serial")
public class EchoFrame implements JsonDataFrame {

    private static final long serialVersionUID = 147876654797454964L;

    private String name;
    private long ctime;

    @JsonCreator
    public EchoFrame(@JsonProperty("name") String name) {
        this(name, DateTimeUtil.epochMillsNow());
    }

    public EchoFrame(String name, long ctime) {
        this.name = name;
        this.ctime = ctime;
    }

    public String getName() {
        return name;
    }

    public long getCtime() {
        return ctime;
    }
}
