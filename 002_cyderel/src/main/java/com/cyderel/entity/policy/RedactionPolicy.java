/*
 * Models a redaction policy stored as JSON in the "redaction_policies" relation, with its id and
 * name also written to their own columns. The builder constructor gives each new policy a fresh
 * UUID and rejects a null datasource, permission set or creator. isUserMapped decides whether a
 * user is covered: it checks direct user refs in memory first, and only if none match does it
 * query the persistence service about group membership.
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

import java.util.Objects;
import java.util.Set;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@StoreJson
@NoArgsConstructor
@Relation("redaction_policies")
public class RedactionPolicy implements ModifyTimeAware {

  public static final String COL_POLICY_ID = "policy_id";
  public static final String COL_POLICY_NAME = "name";

  @FlattenedField(COL_POLICY_ID)
  private String id;

  @FlattenedField(COL_POLICY_NAME)
  private String name;

  private String datasourceId;
  private Set<FixedRedactionPolicy> permissions;
  private Set<UserRef> users;
  private Set<UserGroupRef> groups;
  private UserRef createdBy;

  private long mtime;

  /**
   * lastUpdated is stored as mtime, while name, users and groups may be null. Each call generates
   * a new id, so the builder cannot recreate a policy with an existing id.
   */
  @Builder
  public RedactionPolicy(
      String name,
      String datasourceId,
      Set<FixedRedactionPolicy> permissions,
      Set<UserRef> users,
      Set<UserGroupRef> groups,
      UserRef createdBy,
      long lastUpdated) {
    Objects.requireNonNull(datasourceId, "datasourceId is null");
    Objects.requireNonNull(permissions, "permission is null");
    Objects.requireNonNull(createdBy, "createdBy is null");

    this.id = UUIDGenerator.uuid();
    this.name = name;
    this.datasourceId = datasourceId;
    this.permissions = permissions;
    this.users = users;
    this.groups = groups;
    this.createdBy = createdBy;
    this.mtime = lastUpdated;
  }

  @JsonIgnore
  public boolean isUserMapped(String userId) throws PersistenceException {
    // The direct-user check runs first so that a match skips the group lookups, each of which is a
    // persistence query.
    return (isUserMappedToUsers(userId)) ? true : isUserMappedToGroup(userId);
  }

  private boolean isUserMappedToGroup(String userId) throws PersistenceException {
    // With null or empty groups, no query is made and the result is false.
    if (!CollectionUtil.isNullOrEmpty(groups)) {
      for (UserGroupRef grp : groups) {
        // Groups are queried one at a time and the loop stops at the first membership, and a
        // PersistenceException from any query propagates to the caller.
        if (PersistenceServiceFactory.getPersistenceService()
            .userGroupOps()
            .isUserMember(grp.getId(), userId)) {
          return true;
        }
      }
    }
    return false;
  }

  private boolean isUserMappedToUsers(String userId) {
    // With null or empty users, the result is false.
    if (!CollectionUtil.isNullOrEmpty(users)) {
      return users.stream().anyMatch((UserRef user) -> StringUtil.safeEquals(user.getId(), userId));
    }
    return false;
  }
}
