/*
 * Permission that lists a dataset's excluded columns and row predicates directly.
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
public class FixedPermissionModel implements Permission {
    private String dataset;
    private Set<String> columnExclusion;
    private Set<String> rowPredicates;

    /**
     * Always FIXED, the PermissionType entry that maps back to this class.
     */
    @Override
    public PermissionType type() {
        return PermissionType.FIXED;
    }
}
