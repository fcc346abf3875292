/*
 * Three checks that need no server. The parser wrapper must parse the text set last, not its
 * constructor text. The redaction index generator must throw when the layout cannot place a
 * policy's table. A scope must not resolve a column when its default schema is absent from the
 * layout.
 */
package com.cyderel.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cyderel.datasource.layout.DatabaseLayout;
import com.cyderel.datasource.layout.DatabaseSchema;
import com.cyderel.entity.policy.FixedRedactionPolicy;
import com.cyderel.entity.policy.RedactionPolicy;
import com.cyderel.entity.user.UserRef;
import com.cyderel.query.security.DelegatingScope;
import com.cyderel.query.security.RedactionIndexGenerator;
import com.cyderel.query.security.TableSymbol;

import java.util.List;
import java.util.Set;

import org.apache.calcite.sql.SqlSelect;
import org.junit.jupiter.api.Test;

/**
 * Parser text, the redaction index and column lookup, where no server call reaches the case more
 * simply.
 */
class ParserAndRedactionIndexTest {

    @Test
    void parserReadsTheNewQueryText() throws Exception {
        SQLParserWrapper parser = new SQLParserWrapper("SELECT a FROM t", SQLParserConfig.defaultConfig().toCalciteParserConfig());
        // The constructor text names t and the new text names u, so a FROM of u shows the parse
        // reads the replaced text.
        parser.setQueryText("SELECT b FROM u");
        assertEquals("u", ((SqlSelect) parser.parse().get(0)).getFrom().toString());
    }

    /** A policy the layout cannot place fails the index, so its columns are never returned unmasked. */
    @Test
    void redactionIndexFailsWithoutTheLayoutOrTheTable() {
        FixedRedactionPolicy permission = new FixedRedactionPolicy("sales", "orders", Set.of("email"), null);
        // RedactionScheme is an inner class and needs an enclosing permission instance, hence
        // permission.new.
        permission.setScheme(permission.new RedactionScheme());
        RedactionPolicy policy = new RedactionPolicy();
        policy.setPermissions(Set.of(permission));
        // Two layouts are tried: no layout at all, and one that knows schema sales but has no
        // table orders. The policy's columns cannot be located in either case, and each must end
        // in IllegalStateException.
        for (DatabaseLayout layout : new DatabaseLayout[] {null, new DatabaseLayout(Set.of(new DatabaseSchema("sales")))}) {
            RedactionIndexGenerator generator = RedactionIndexGenerator.builder().user(new UserRef("u", "U")).datasourceId("ds")
                    .roleSupplier((ds, user) -> List.of(policy)).layoutSupplier(() -> layout).build();
            assertThrows(IllegalStateException.class, generator::call);
        }
    }

    @Test
    void columnOfATableInAMissingDefaultSchemaIsNotResolved() {
        // The layout knows only sales while the scope's default schema is archive, so the orders
        // symbol cannot be tied to any known table and id resolves to null.
        DelegatingScope scope = new DelegatingScope(new DatabaseLayout(Set.of(new DatabaseSchema("sales"))), "archive");
        scope.addTableSymbol(new TableSymbol("orders", null, null));
        assertNull(scope.resolveColumnName("id"));
    }
}
