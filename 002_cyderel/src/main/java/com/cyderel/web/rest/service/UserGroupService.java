/*
 * Turns user-group requests into calls on persistenceService.userGroupOps(), which comes from
 * AbstractService along with getRequesterRef and getUserRefs. createGroup makes the requester both
 * the creator and a member. updateGroup and deactivateUserGroup first load the group by id and
 * raise ResourceNotFoundException if it is absent. In createGroup, updateGroup and
 * deactivateUserGroup the broad catch also catches exceptions thrown inside the try, such as the
 * not-found or failed-save ones. Those then reach the caller re-wrapped as a DefaultApiException
 * with OPERATION_FAILED.
 */
package com.cyderel.web.rest.service;

import com.cyderel.common.util.CollectionUtil;
import com.cyderel.entity.user.UserGroup;
import com.cyderel.persistence.ops.PersistenceException;
import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.Resource;
import com.cyderel.web.rest.ResourceNotFoundException;
import com.cyderel.web.rest.request.CreateUserGroupRequest;
import com.cyderel.web.rest.request.UpdateUserGroupRequest;
import com.cyderel.web.rest.response.DefaultPayload;

import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserGroupService extends AbstractService{

    private static final Logger LOGGER = LoggerFactory.getLogger(UserGroupService.class);

    /**
     * Builds the group with an empty mutable HashSet of members and adds the requester's reference
     * before any listed members. A group therefore always starts with at least its creator as a
     * member.
     */
    public UserGroup createGroup(CreateUserGroupRequest request) throws DefaultApiException{
        LOGGER.info("Processing create group request {}", request);
        try{
            final UserGroup userGroup =  UserGroup.builder()
                    .name(request.getGroupName())
                    .creator(getRequesterRef())
                    .members(new HashSet<>())
                    .build();
            userGroup.getMembers().add(getRequesterRef());
            // If memberIds is null or empty, the requester stays the only member.
            if(!CollectionUtil.isNullOrEmpty(request.getMemberIds())) {
                userGroup.getMembers().addAll(getUserRefs(request.getMemberIds()));
            }
            // A false result from insert is treated as a failed save rather than returned, so
            // callers only ever get back a stored group.
            final boolean saved = persistenceService.userGroupOps().insert(userGroup);
            if(!saved) {
                LOGGER.warn("Failed to save user group details");
                throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, "Failed to create user group"));
            }
            return userGroup;
        }catch(Exception e){
            throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
        }
    }

    /**
     * Changes the name and replaces the whole member set. Unlike createGroup, memberIds is passed
     * without a null or empty check and the requester is not added back. The stored members are
     * exactly what getUserRefs returns.
     */
    public UserGroup updateGroup(UpdateUserGroupRequest req) throws DefaultApiException {
        try {
            UserGroup group = persistenceService.userGroupOps().fetchUserGroup(req.getGroupId());
            if(group == null) {
                LOGGER.info("Usergroup with id {} not found", req.getGroupId());
                throw new ResourceNotFoundException(Resource.USER_GROUP);
            }
            group.setName(req.getGroupName());
            group.setMembers(getUserRefs(req.getMemberIds()));

            boolean status = persistenceService.userGroupOps().updateUserGroup(group);
            if(!status) {
                LOGGER.error("Failed to update user group");
                throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, "Failed to update usergroup"));
            }
            return group;
        }catch(Exception e) {
            throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
        }
    }

    /**
     * Only PersistenceException is converted here; the list from the store is returned as is.
     */
    public List<UserGroup> getAllUserGroups() throws DefaultApiException{
        try {
            LOGGER.debug("Processing getAllUserGroup request");
            return persistenceService.userGroupOps().fetchAllUserGroups();
        }catch (PersistenceException e){
            LOGGER.error("Cyderel data exception caught while fetching user groups");
            throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED,e));
        }
    }

    /**
     * Passes the store's result through with no null check. A missing id does not produce
     * ResourceNotFoundException here, unlike updateGroup and deactivateUserGroup.
     */
    public UserGroup fetchUserGroup(String groupId) throws DefaultApiException {
        try {
            return persistenceService.userGroupOps().fetchUserGroup(groupId);
        }catch (PersistenceException e){
            LOGGER.error("Exception caught while fetching user group");
            throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED,e));
        }
    }

    public void deactivateUserGroup(String groupId) throws DefaultApiException {
        //check if group exists
        try {
            LOGGER.debug("processing deactivate user group for groupId {}", groupId);
            UserGroup group = persistenceService.userGroupOps().fetchUserGroup(groupId);
            if (group == null) {
                LOGGER.warn("Usergroup with id: {} not found", groupId);
                throw new ResourceNotFoundException(Resource.USER_GROUP);
            }
            // The group object is passed to the store, not just its id, so the existence check
            // above must succeed first.
            boolean status = persistenceService.userGroupOps().deactivateUserGroup(group);
            if (!status) {
                LOGGER.error("Failed to deactivate usergroup");
                throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, "Failed to deactivate usergroup"));
            }
        }catch (Exception e) {
            LOGGER.error("Cyderel data exception caught while deactivating user group: {}" ,groupId);
            throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED,e));
        }
    }
}
