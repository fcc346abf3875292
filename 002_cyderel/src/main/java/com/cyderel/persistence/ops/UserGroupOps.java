/*
 * Reads and rewrites user-group rows through the inherited H2Ops query and update helpers,
 * matching on group_id or name. Deactivation is an update, not a delete: it flips the active flag
 * on the passed object and then reuses updateUserGroup. Membership checks load the group by id and
 * defer to UserGroup's own isUserMember.
 */
package com.cyderel.persistence.ops;

import static com.cyderel.persistence.ops.WhereClause.where;

import com.cyderel.entity.user.UserGroup;

import java.util.List;
import java.util.Objects;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserGroupOps extends H2Ops {
    private static final Logger LOGGER = LoggerFactory.getLogger(UserGroupOps.class);

    public UserGroupOps(JdbcConnectionPool h2ConPool) {
        super(h2ConPool);
    }

    public List<UserGroup> fetchAllUserGroups() throws PersistenceException {
        // Passes null as the where clause, so no condition is built here.
        return query(UserGroup.class,null);
    }

    public UserGroup fetchUserGroup(String groupId) throws PersistenceException {
        return queryForOne(UserGroup.class,where("group_id").eq(groupId));
    }

    public List<UserGroup> fetchUserGroups(String groupName) throws PersistenceException {
        return query(UserGroup.class,where("name").eq(groupName));
    }

    public boolean updateUserGroup(UserGroup group) throws PersistenceException {
        LOGGER.info("updating group details for groupId{}",group.getId());
        int count = update(UserGroup.class,group,where("group_id").eq(group.getId()));
        return count == 1;
    }

    public boolean deactivateUserGroup(UserGroup group) throws PersistenceException {
        LOGGER.info("Deleting usergroup:{}",group);
        // The flag is set on the caller's object before the write, so that object reads inactive
        // even when the update returns false.
        group.setActive(false);
        return updateUserGroup(group);
    }

    public boolean isUserMember(String groupId, String userId) throws PersistenceException {
        // A null groupId throws NullPointerException with this message; userId is passed on
        // unchecked, and a null group from fetchUserGroup yields false.
        Objects.requireNonNull(groupId,"groupId is null");
        UserGroup group=fetchUserGroup(groupId);
        if(group!=null){
            return group.isUserMember(userId);
        }
        return false;
    }
}
