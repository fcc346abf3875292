/*
 * Names a schema, dataset, included columns and redaction type; the builder sets length to -1 when
 * none is given.
 */
package com.cyderel.entity.policy;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class FixedRedactionPermission {

    private String schema;
    private String dataset;
    private Set<String> columnInclusion;
    private FixedRedactionPolicy.RedactionType type;
    @Builder.Default
    private int length = -1;
}
