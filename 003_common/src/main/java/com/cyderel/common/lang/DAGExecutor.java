/*
 * Keeps a graph and an ExecutorService given at construction; execute writes the graph's string
 * form to the info log.
 */
package com.cyderel.common.lang;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DAGExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(DAGExecutor.class);

    private DirectAcyclicGrpah graph;

    private ExecutorService executor;

    public DAGExecutor(DirectAcyclicGrpah graph, ExecutorService executor) {
        this.graph = graph;
        this.executor = executor;
    }

    public void execute() {
        LOGGER.info("Executing DAG: {}", this.graph);
    }
}
