package com.cyderel.entity.policy;

/**
 * The Permission Types supported by representing the compositional structure
 * of the permission model
 */
public enum PermissionType {

    /**
     * Generally suggest that the permission lists are fixed, i.e. individual columns listed or row filters are direct value filters, not entity relation derived.
     */
    FIXED(FixedPermissionModel.class),

    /**
     * Provided as a means to handle flat tag structures that associate a row in the user-tag table to a value of a user attribute typically provided by an IdP service,
     * e.g. {@code department}
     */
    REGEX(RegexPermissionModel.class),

    /**
     * A qualifier of a data classification use to bridge to an external data classification service
     */
    CLASS(ClassPermission.class);

    private Class<?> clz;

    PermissionType(Class<?> clz) {
        this.clz = clz;
    }

    public Class<?> getClz() {
        return this.clz;
    }
}
