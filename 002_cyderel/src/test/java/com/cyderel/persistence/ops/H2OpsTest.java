/*
 * Checks H2Ops against a pooled in-memory H2 database: setup creates table t with three rows
 * through update, and teardown drops the table and disposes the pool. An anonymous subclass
 * records every PreparedStatement that preparedStatemnt hands out, so a test can inspect the
 * statements after a query has returned.
 */
package com.cyderel.persistence.ops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The generic query of H2Ops over a pooled in-memory H2 database with one table t(v) holding a, b
 * and c.
 */
class H2OpsTest {

    private JdbcConnectionPool pool;
    private final List<PreparedStatement> statements = new ArrayList<>();
    private H2Ops ops;

    @BeforeEach
    void table() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no pooled connection is open,
        // so the table survives between the separate update and query calls.
        pool = JdbcConnectionPool.create("jdbc:h2:mem:h2ops;DB_CLOSE_DELAY=-1", "sa", "");
        ops = new H2Ops(pool) {
            @Override
            protected PreparedStatement preparedStatemnt(Connection con, String sql, Object... args) throws SQLException {
                // Statements from setup are recorded too, so the list grows in call order and the
                // last entry belongs to the most recent call.
                PreparedStatement ps = super.preparedStatemnt(con, sql, args);
                statements.add(ps);
                return ps;
            }
        };
        ops.update("CREATE TABLE t (v VARCHAR(8))");
        ops.update("INSERT INTO t VALUES ('a'), ('b'), ('c')");
    }

    @AfterEach
    void drop() throws Exception {
        ops.update("DROP TABLE t");
        pool.dispose();
    }

    @Test
    void queryClosesItsStatement() throws Exception {
        assertEquals(List.of("a", "b", "c"), ops.queryForString("SELECT v FROM t ORDER BY v"));
        // The query is the last call before this check, so the final recorded statement is its
        // own, and it must already be closed once the result list is returned.
        assertTrue(statements.get(statements.size() - 1).isClosed());
    }

    @Test
    void intoMatchesEachListedValue() throws Exception {
        String clause = WhereClause.where("v").into(List.of("a", "c")).build();
        assertEquals("WHERE v IN (?,?)", clause);
        // The two trailing arguments bind the two placeholders in order, so only 'a' and 'c' match
        // and 'b' is left out.
        assertEquals(List.of("a", "c"), ops.queryForString("SELECT v FROM t " + clause + " ORDER BY v", "a", "c"));
    }
}
