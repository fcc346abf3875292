package com.cyderel.query.security;

import com.cyderel.common.util.CollectionUtil;
import com.cyderel.datasource.layout.DatabaseLayout;
import com.cyderel.query.DatasourceProduct;
import com.cyderel.query.SQLParserConfig;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlOrderBy;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.dialect.MysqlSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RLSVisitor extends SelectQueryVisitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(RLSVisitor.class);

    private Function<TableReference, Set<String>> rowPredicateSupplier;

    private String queryWithRowFilters;

    /** The query is written back in the datasource product's dialect. */
    private SqlDialect dialect;

    public RLSVisitor(final Supplier<DatabaseLayout> layoutSupplier, final String defSchema,
                      final Function<TableReference, Set<String>> predicateSupplier, final DatasourceProduct product) {
        super(layoutSupplier, defSchema);
        this.rowPredicateSupplier = predicateSupplier;
        this.dialect = dialect(product);
    }

    /**
     * Calcite's dialect of the same name; MariaDB, Orient and Elasticsearch have none and keep
     * MySQL's (backticks).
     */
    private static SqlDialect dialect(DatasourceProduct product) {
        switch (product) {
            case MARIADB:
            case ORIENT:
            case ELASTICSEARCH:
                return MysqlSqlDialect.DEFAULT;
            default:
                return SqlDialect.DatabaseProduct.valueOf(product.name()).getDialect();
        }
    }

    @Override
    protected References visit0(SqlNode sqlNode, SQLScope scope, SqlNodeVisitor.VisitorContext context)
            throws SQLVisitorException {
        LOGGER.trace("Processing fromClause Node: {} with and context: {}", sqlNode, context);

        SqlSelect node = sqlNode.getKind() == SqlKind.SELECT ? (SqlSelect) sqlNode :
                sqlNode.getKind() == SqlKind.ORDER_BY ? (SqlSelect) ((SqlOrderBy) sqlNode).query : null;

        References refs = processFromClause(node.getFrom(), scope);


        LOGGER.trace("Processing selectClause Node: {} with and context: {}", node, context);
        // process select column list
        refs.merge(processSelectClause(node.getSelectList(), scope));

        // process where condition, if any
        if (node.getWhere() != null) {
            LOGGER.trace("Processing whereClause Node: {} with and context: {}", node, context);
            refs.merge(processWhereClause(node.getWhere(), scope, context));
        }

        // Fetch row predicates for each table symbol and add them as where conditions
        for (TableSymbol table : ((DelegatingScope) scope).getTableSymbols()) {
            Set<String> rowPredicates = rowPredicateSupplier.apply(table);

            if (!CollectionUtil.isNullOrEmpty(rowPredicates)) {
                // Add the row predicates as AND conditions in SQL where clause
                for (String predicate : rowPredicates) {
                    if (table.alias() != null) {
                        predicate = table.alias() + "." + predicate;
                    }
                    SqlNode sqlPredicateNode = createPredicateNode(predicate);

                    if (node.getWhere() != null) {
                        // If there is an existing where clause, connect the SQL predicate with AND
                        SqlBasicCall combinedWhereClause = new SqlBasicCall(
                                SqlStdOperatorTable.AND,
                                Arrays.asList(node.getWhere(), sqlPredicateNode),
                                SqlParserPos.ZERO
                        );
                        // Set the combined predicate to the select node where clause
                        node.setWhere(combinedWhereClause);
                    } else {
                        // If there is no existing where clause, set the predicate as the new where clause
                        node.setWhere(sqlPredicateNode);
                    }
                }
            }
        }

        this.queryWithRowFilters = sqlNode.toSqlString(dialect).getSql();
        return refs;
    }

    private SqlNode createPredicateNode(String predicate) throws SQLVisitorException {
        // Create the SqlNode for the SQL predicate string
        try {
            return SqlParser.create(predicate, SQLParserConfig.defaultConfig().toCalciteParserConfig())
                    .parseExpression();
        } catch (SqlParseException e) {
            LOGGER.error("Failed to parse row predicate string {}", predicate);
            throw new SQLVisitorException(e);
        }

    }

    public String getQueryWithRowFilters() {
        return queryWithRowFilters;
    }
}
