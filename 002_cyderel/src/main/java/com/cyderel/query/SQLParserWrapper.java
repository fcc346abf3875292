/*
 * Wraps a Calcite SqlParser and logs the parser's warnings after each statement parse. A Calcite
 * parser reads one input text, so a new text needs a new parser built with the same stored config.
 */
package com.cyderel.query;

import java.util.List;

import org.apache.calcite.runtime.CalciteContextException;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one Calcite parser bound to the text given at construction or by setQueryText. Every
 * no-argument parse method reads that text.
 */
public class SQLParserWrapper  {

    private static final Logger LOGGER = LoggerFactory.getLogger(SQLParserWrapper.class);

    private SqlParser parser;

    private String queryText;

    private SqlParser.Config config;

    SQLParserWrapper(String queryText, SqlParser.Config config) {

        this.parser = SqlParser.create(queryText, config);
        this.queryText = queryText;
        this.config = config;
    }

    /**
     * Same as parseStatementList.
     */
    public SqlNodeList parse() throws SqlParseException {

        return parseStatementList();
    }

    public SqlNode parseStatement() throws SqlParseException {

        // Expects the bound text to hold a single statement.
        SqlNode statement = parser.parseStmt();
        LOGGER.info("Warnings during parsing process: {}", parser.getWarnings());

        return statement;
    }

    public SqlNodeList parseStatementList() throws SqlParseException {

        SqlNodeList list = parser.parseStmtList();
        LOGGER.info("Warnings during parsing process: {}", parser.getWarnings());

        return list;
    }

    /**
     * Unlike the statement parses, this does not log warnings.
     */
    public SqlNode parseQuery() throws SqlParseException {
        return parser.parseQuery();
    }

    /**
     * Parses sql rather than the bound text; the queryText field keeps its old value.
     */
    public SqlNode parseQuery(String sql) throws SqlParseException {
        return parser.parseQuery(sql);
    }

    public List<CalciteContextException> getWarnings() {
        return parser.getWarnings();
    }

    /**
     * Replaces the whole parser, so warnings from earlier parses are dropped with the old parser.
     */
    public void setQueryText(String queryText) {
        this.parser = SqlParser.create(queryText, config);
        this.queryText = queryText;
    }
}
