/*
 * Holds an access policy that ties a datasource and an optional schema to a permission type, a set
 * of permissions, and the users and user groups it covers. The builder constructor rejects a null
 * name, datasourceId or creator and gives each new policy a fresh id. isUserMapped first looks for
 * the user id among the direct user refs. Only if none matches does it ask the persistence
 * service, group by group, whether the user is a member, and it stops at the first hit.
 */
package com.cyderel.entity.policy;

import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.StringUtil;
import com.cyderel.common.util.UUIDGenerator;
import com.cyderel.entity.ModifyTimeAware;
import com.cyderel.entity.user.UserGroupRef;
import com.cyderel.entity.user.UserRef;
import com.cyderel.persistence.FlattenedField;
import com.cyderel.persistence.PersistenceServiceFactory;
import com.cyderel.persistence.Relation;
import com.cyderel.persistence.StoreJson;
import com.cyderel.persistence.ops.PersistenceException;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.Objects;
import java.util.Set;

@Data
@StoreJson
@Relation("access_policies")
@NoArgsConstructor
@ToString
public class AccessPolicy implements ModifyTimeAware {
    public static final String COL_ACCESS_POLICY_ID = "policy_id";
    public static final String COL_ACCESS_POLICY_NAME = "name";

    @FlattenedField(COL_ACCESS_POLICY_ID)
    private String id;

    @FlattenedField(COL_ACCESS_POLICY_NAME)
    private String name;
    private String datasourceId;
    private String schema;

    private PermissionType type;
    //Data Permission per case by case basis.
    private Set<Permission> permissions;

    //User need to read resources
    private Set<UserRef> users;
    //User Group need to read resources
    private Set<UserGroupRef> groups;

    private UserRef createdBy;
    private long mtime;

    @Builder
    public AccessPolicy(String name, String datasourceId, String schema, PermissionType type, Set<Permission> permissions,
                        Set<UserRef> users, Set<UserGroupRef> groups, UserRef createdBy, long lastModified) {
        // A null name, datasourceId or createdBy throws NullPointerException with the given
        // message, while schema, type, permissions, users and groups may be null.
        Objects.requireNonNull(name, "policy name is null");
        Objects.requireNonNull(datasourceId, "datasourceId is null");
        Objects.requireNonNull(createdBy, "createdBy is null");
        // Each builder-made policy gets a new id here, whereas the no-args constructor leaves id
        // null.
        this.id = UUIDGenerator.uuid();
        this.name = name;
        this.datasourceId = datasourceId;
        this.schema = schema;
        this.type = type;
        this.permissions = permissions;
        this.users = users;
        this.groups = groups;
        this.createdBy = createdBy;
        // The builder's lastModified argument is stored as mtime, so the builder setter is named
        // lastModified rather than mtime.
        this.mtime = lastModified;
    }

    @JsonIgnore
    public boolean isUserMapped(String userId) throws PersistenceException {
        // The in-memory user check runs first, so with users {u1} and userId u1 the result is true
        // without any group lookup or PersistenceException risk.
        return isUserMappedToUsers(userId) ? true : isUserMappedToGroup(userId);
    }

    private boolean isUserMappedToGroup(String userId) throws PersistenceException {
        // A null or empty group set yields false with no persistence call.
        if (!CollectionUtil.isNullOrEmpty(groups)) {
            for (UserGroupRef grp : groups) {
                // One membership query is made per group until one returns true, so the cost grows
                // with the number of groups.
                if (PersistenceServiceFactory.getPersistenceService().userGroupOps().isUserMember(grp.getId(), userId))
                    return true;
            }
        }
        return false;
    }

    private boolean isUserMappedToUsers(String userId) {
        if (!CollectionUtil.isNullOrEmpty(users)) {
            // Matches when any referenced user's id equals userId under StringUtil.safeEquals.
            return users.stream().anyMatch(v -> StringUtil.safeEquals(v.getId(), userId));
        }
        return false;
    }

}
