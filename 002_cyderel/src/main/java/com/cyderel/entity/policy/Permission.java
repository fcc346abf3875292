package com.cyderel.entity.policy;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Jackson picks the concrete class by deduction, matching the JSON field names against these three
 * subtypes.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({
        @JsonSubTypes.Type(FixedPermissionModel.class),
        @JsonSubTypes.Type(RegexPermissionModel.class),
        @JsonSubTypes.Type(ClassPermission.class)
})
public interface Permission {
    public PermissionType type();
}
