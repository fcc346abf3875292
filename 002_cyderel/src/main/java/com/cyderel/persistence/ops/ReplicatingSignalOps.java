/*
 * Only passes the pool to SignalOps; it overrides nothing and is not a ReplicatingOps.
 */
package com.cyderel.persistence.ops;

import org.h2.jdbcx.JdbcConnectionPool;

public class ReplicatingSignalOps extends SignalOps  {


    public ReplicatingSignalOps(JdbcConnectionPool h2ConPool) {
		super(h2ConPool);
    }

}
