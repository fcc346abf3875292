/*
 * Builds an SQLParserWrapper for given SQL text and datasource.
 */
package com.cyderel.query;

import com.cyderel.entity.datasource.Datasource;

public interface ParserFactory {
    SQLParserWrapper newParser(Datasource ds, String sql);
}
