/*
 * Holds SQL parser options (case sensitivity, char literal styles and identifier quoting), gives a
 * default set for each datasource product, and turns them into a Calcite SqlParser.Config. The
 * factory starts from defaultConfig(product), overlays the datasource's own settings, and then
 * calls toCalciteParserConfig.
 */
package com.cyderel.query;

import com.cyderel.common.util.CollectionUtil;

import java.util.Set;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.config.CharLiteralStyle;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.validate.SqlConformanceEnum;

@Data
@NoArgsConstructor
@Builder
@ToString
public class SQLParserConfig {

    private boolean caseSensitive;

    private Set<CharLiteralStyle> literalStyles;

    private Quoting identifierQuoting;

    public SQLParserConfig(final boolean caseSensitive, final Set<CharLiteralStyle> literalStyles, final Quoting identifierQuoting) {
        this.caseSensitive = caseSensitive;
        this.literalStyles = literalStyles;
        this.identifierQuoting = identifierQuoting;
    }

    /**
     * Passes quoting and case sensitivity through to Calcite. Quoted and unquoted casing are both
     * UNCHANGED, so identifiers keep the case they were written in. Conformance is Calcite's
     * DEFAULT.
     */
    public SqlParser.Config toCalciteParserConfig() {

        return SqlParser.config()
                                .withQuoting(identifierQuoting)
                                .withCaseSensitive(caseSensitive)
                                .withUnquotedCasing(Casing.UNCHANGED)
                                .withQuotedCasing(Casing.UNCHANGED)
                                .withConformance(SqlConformanceEnum.DEFAULT);
    }

    public static final SQLParserConfig defaultConfig() {

        return builder()
                .caseSensitive(false)
                .literalStyles(CollectionUtil.set(CharLiteralStyle.STANDARD))
                .identifierQuoting(Quoting.DOUBLE_QUOTE)
                .build();
    }

    /**
     * Differs from defaultConfig only in being case-sensitive; identifier quoting is still double
     * quotes.
     */
    public static final SQLParserConfig mysqlDefaultConfig() {

        return builder()
                .caseSensitive(true)
                .literalStyles(CollectionUtil.set(CharLiteralStyle.STANDARD))
                .identifierQuoting(Quoting.DOUBLE_QUOTE)
                .build();
    }


    /**
     * MYSQL gets the case-sensitive config and every other product gets the general default. A
     * null db throws NullPointerException at the enum switch.
     */
    public static final SQLParserConfig defaultConfig(DatasourceProduct db) {

        switch (db) {

            case MYSQL:
                return mysqlDefaultConfig();

            default:
                return defaultConfig();
        }
    }

    public static SQLParserConfigBuilder builder() {
        return new SQLParserConfigBuilder();
    }

    /**
     * Fields start as false and null, so a field left unset builds into a case-insensitive config
     * with null styles or null quoting.
     */
    public static class SQLParserConfigBuilder {

        private boolean caseSensitive;

        private Set<CharLiteralStyle> literalStyles;

        private Quoting identifierQuoting;

        SQLParserConfigBuilder() {}

        public SQLParserConfigBuilder caseSensitive(boolean caseSensitive) {
            this.caseSensitive = caseSensitive;
            return this;
        }

        public SQLParserConfigBuilder literalStyles(Set<CharLiteralStyle> literalStyles) {
            this.literalStyles = literalStyles;
            return this;
        }

        public SQLParserConfigBuilder identifierQuoting(Quoting identifierQuoting) {
            this.identifierQuoting = identifierQuoting;
            return this;
        }

        /**
         * Copies the builder's current values into a new config, so one builder can build several
         * configs.
         */
        public SQLParserConfig build() {
            return new SQLParserConfig(this.caseSensitive, this.literalStyles, this.identifierQuoting);
        }
    }

}
