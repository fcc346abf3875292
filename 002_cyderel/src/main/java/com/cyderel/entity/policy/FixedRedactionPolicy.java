/*
 * Describes redaction of the listed columns of one schema and dataset, with a scheme that gives
 * the redaction type and the number of unmasked characters.
 */
package com.cyderel.entity.policy;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class FixedRedactionPolicy {

    private String schema;
    private String dataset;
    private Set<String> columns;
    private RedactionScheme scheme;

    /**
     * Non-static inner class, so each instance needs an enclosing FixedRedactionPolicy.
     */
    @Getter
    public class RedactionScheme {
        private RedactionType type;
        private int unmaskedChars;

        /**
         * Defaults to FULL redaction with unmaskedChars set to -1.
         */
        public RedactionScheme() {
            this(RedactionType.FULL, -1);
        }

        public RedactionScheme(RedactionType type, int unmaskedChars) {
            this.type = type;
            this.unmaskedChars = unmaskedChars;
        }
    }

    public enum RedactionType {FULL, START, TRAIL}
}
