/*
 * Handles create, update, read, list and delete for redaction policies through the persistence
 * layer's redaction policy operations. Create and update both run validatePermissions before
 * writing, so an invalid scheme never reaches storage. Every public method wraps every failure in
 * a DefaultApiException with OPERATION_FAILED. That includes not-found and validation errors
 * raised inside the try, so callers cannot tell these apart by exception type.
 */
package com.cyderel.web.rest.service;

import com.cyderel.common.ApplicationException;
import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.DateTimeUtil;
import com.cyderel.entity.policy.FixedRedactionPolicy;
import com.cyderel.entity.policy.RedactionPolicy;
import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.InvalidRequestException;
import com.cyderel.web.rest.ResourceNotFoundException;
import com.cyderel.web.rest.request.CreateRedactionPolicyRequest;
import com.cyderel.web.rest.request.UpdateRedactionPolicyRequest;
import com.cyderel.web.rest.response.DefaultPayload;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedactionPolicyService extends AbstractService {

  private static final Logger LOGGER = LoggerFactory.getLogger(RedactionPolicyService.class);

  public RedactionPolicy create(CreateRedactionPolicyRequest req) throws DefaultApiException {
    LOGGER.info("Creating redaction Role : {}", req);
    try {
      // Stamps the requester as creator and the current epoch milliseconds as last-updated time;
      // the remaining fields come straight from the request.
      RedactionPolicy policy = RedactionPolicy.builder().name(req.getName())
          .datasourceId(req.getDatasourceId())
          .permissions(req.getPermissions())
          .users(req.getUsers())
          .groups(req.getGroups())
          .createdBy(getRequesterRef())
          .lastUpdated(DateTimeUtil.epochMillsNow())
          .build();
      validatePermissions(policy);

      boolean saved = persistenceService.redactionPolicyOps().insert(policy);
      if (!saved) {
        LOGGER.error("Failed to create RedactionRole {}", policy);
        throw new ApplicationException("Failed to create RedactionRole");
      }

      LOGGER.info("Created role: {}", policy);
      return policy;
    } catch (Exception e) {
      throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
    }
  }


  /**
   * Only START and TRAIL schemes are checked: each must keep a positive number of unmasked
   * characters. For example, a TRAIL scheme with unmaskedChars 0 is rejected, while one with 4
   * passes. Other scheme types are accepted without a check.
   */
  private void validatePermissions(RedactionPolicy policy) throws InvalidRequestException {
    for (FixedRedactionPolicy permission : policy.getPermissions()) {
      if (permission.getScheme().getType().equals(FixedRedactionPolicy.RedactionType.START)
          || permission.getScheme().getType().equals(FixedRedactionPolicy.RedactionType.TRAIL)) {

        if (permission.getScheme().getUnmaskedChars() <= 0) {
          throw new InvalidRequestException("Redaction column length missing");
        }
      }
    }
  }

  public RedactionPolicy update(UpdateRedactionPolicyRequest req) throws DefaultApiException {
    LOGGER.info("Updating redaction Role : {}", req);
    try {

      RedactionPolicy role = persistenceService.redactionPolicyOps()
          .getRedactionRole(req.getId());

      if (role == null) {
        LOGGER.info("redaction Role  not found: {}", req.getId());
        throw new ResourceNotFoundException("Access Policy");
      }
      // Only name, permissions, groups, users and mtime are overwritten. The stored datasourceId
      // and createdBy remain as loaded.
      role.setName(req.getName());
      role.setPermissions(req.getPermissions());
      role.setGroups(req.getGroups());
      role.setUsers(req.getUsers());
      role.setMtime(DateTimeUtil.epochMillsNow());

      // Validation runs after the loaded role has been changed in memory but before the update
      // call, so a rejected request writes nothing.
      validatePermissions(role);

      boolean status = persistenceService.redactionPolicyOps().update(role);
      if (!status) {
        throw new ApplicationException("Failed to update the role");
      }

      LOGGER.info("Updated role: {}", role);
      return role;
    } catch (Exception e) {
      throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
    }
  }

  public RedactionPolicy get(String roleId) throws DefaultApiException {
    try {
      RedactionPolicy role = persistenceService.redactionPolicyOps()
          .getRedactionRole(roleId);

      if (role == null) {
        LOGGER.info("redaction Role  not found: {}", roleId);
        throw new ResourceNotFoundException("Access Policy");
      }
      return role;
    } catch (Exception e) {
      throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
    }
  }

  public List<RedactionPolicy> listRedactionRoles() throws DefaultApiException {
    try {
      List<RedactionPolicy> roles = persistenceService.redactionPolicyOps()
          .getAllRedactionRole();
      // A null or empty result from persistence becomes an empty list, so callers never receive
      // null.
      if (!CollectionUtil.isNullOrEmpty(roles)) {
        return roles;
      }
      LOGGER.info("No redaction Role  found");
      return Collections.emptyList();
    } catch (Exception e) {
      throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
    }
  }

  public void delete(String roleId) throws DefaultApiException {
    LOGGER.info("Deleting redaction Role : {}", roleId);
    try {
      boolean success = persistenceService.redactionPolicyOps().deleteRedactionRole(roleId);
      // A false result from deleteRedactionRole is treated as not found. Like every error here, it
      // ends up wrapped as OPERATION_FAILED.
      if (!success) {
        LOGGER.info("RedactionRole not found: {}", roleId);
        throw new ResourceNotFoundException("Access Policy");
      }
    } catch (Exception e) {
      throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
    }
  }
}
