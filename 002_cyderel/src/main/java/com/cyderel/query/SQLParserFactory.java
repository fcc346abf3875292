/*
 * Builds a parser for a datasource's query text, starting from the product's default config and
 * overlaying the datasource's own parser settings when it has any.
 */
package com.cyderel.query;

import com.cyderel.common.util.ObjectUtil;
import com.cyderel.common.util.StringUtil;
import com.cyderel.entity.datasource.Datasource;

import java.util.Objects;

public class SQLParserFactory implements ParserFactory {

    @Override
    public SQLParserWrapper newParser(final Datasource ds, final String queryText) {

        Objects.requireNonNull(ds, "datasource is null");

        // Both a null datasource and blank text end in NullPointerException before any config is
        // built.
        if (StringUtil.isBlank(queryText)) {
            throw new NullPointerException("Query text is blank");
        }

        SQLParserConfig defaultConfig = SQLParserConfig.defaultConfig(ds.getProduct());
        SQLParserConfig dsConfig = ds.getSqlParserConfigurations();

        if (dsConfig != null) {
            // With no datasource config, the product default is used as it is.
            ObjectUtil.copyProperties(dsConfig, defaultConfig, false);
        }

        return new SQLParserWrapper(queryText, defaultConfig.toCalciteParserConfig());
    }

}
