/*
 * Creates, updates, reads, lists and deletes access policies through the persistence service,
 * recording the requester as creator on creation. Create and update both run validateAccessPolicy
 * before writing, so a policy whose regex permissions fail to compile is never stored. Every
 * public operation wraps any failure, including not-found and validation errors, into a
 * DefaultApiException with OPERATION_FAILED.
 */
package com.cyderel.web.rest.service;

import com.cyderel.common.ApplicationException;
import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.DateTimeUtil;
import com.cyderel.entity.policy.AccessPolicy;
import com.cyderel.entity.policy.Permission;
import com.cyderel.entity.policy.RegexPermissionModel;
import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.InvalidRequestException;
import com.cyderel.web.rest.Resource;
import com.cyderel.web.rest.ResourceNotFoundException;
import com.cyderel.web.rest.request.CreateAccessPolicyRequest;
import com.cyderel.web.rest.request.UpdateAccessPolicyRequest;
import com.cyderel.web.rest.response.DefaultPayload;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessPolicyService extends AbstractService {

  private static final Logger LOGGER = LoggerFactory.getLogger(AccessPolicyService.class);

  public AccessPolicy create(CreateAccessPolicyRequest req) throws DefaultApiException {
    LOGGER.info("Creating access role: {}", req);
    try {
      AccessPolicy privilege =
          AccessPolicy.builder()
              .name(req.getName())
              .datasourceId(req.getDatasourceId())
              .schema(req.getSchema())
              .type(req.getType())
              .permissions(req.getPermissions())
              .users(req.getUsers())
              .groups(req.getGroups())
              .createdBy(getRequesterRef())
              .lastModified(DateTimeUtil.epochMillsNow())
              .build();
      // Validation runs on the assembled policy; a false result from insert becomes an
      // ApplicationException, which the catch below wraps like every other failure.
      validateAccessPolicy(privilege);
      boolean saved = persistenceService.accessPolicyOps().insert(privilege);
      if (!saved) {
        LOGGER.error("Failed to create AccessRole {}", privilege);
        throw new ApplicationException("Failed to create AccessRole");
      }
      LOGGER.info("Created role: {}", privilege);
      return privilege;
    } catch (Exception e) {
      throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
    }
  }

  public AccessPolicy update(UpdateAccessPolicyRequest req) throws DefaultApiException {
    LOGGER.info("Updating access role: {}", req);
    try {
      AccessPolicy policy = persistenceService.accessPolicyOps().getAccessRole(req.getId());
      if (policy == null) {
        LOGGER.info("Privilege definition {} not found", req.getId());
        throw new ResourceNotFoundException(Resource.PRIVILEGE);
      }
      // Only name, type, permissions, groups and users are taken from the request; datasource id,
      // schema and creator stay as stored, and the modification time is reset to now.
      policy.setName(req.getName());
      policy.setType(req.getType());
      policy.setPermissions(req.getPermissions());
      policy.setGroups(req.getGroups());
      policy.setUsers(req.getUsers());
      policy.setMtime(DateTimeUtil.epochMillsNow());
      validateAccessPolicy(policy);

      boolean status = persistenceService.accessPolicyOps().update(policy);
      if (!status) {
        throw new ApplicationException("Failed to update the role");
      }
      LOGGER.info("Updated role: {}", policy);
      return policy;
    } catch (Exception e) {
      throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
    }
  }

  public AccessPolicy get(String roleId) throws DefaultApiException {
    try {
      AccessPolicy policy = persistenceService.accessPolicyOps().getAccessRole(roleId);
      if (policy == null) {
        LOGGER.info("Access role not found: {}", roleId);
        // This ResourceNotFoundException is caught by the generic handler below, so callers
        // receive it wrapped in a DefaultApiException rather than directly.
        throw new ResourceNotFoundException(Resource.PRIVILEGE);
      }
      return policy;
    } catch (Exception e) {
      throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
    }
  }

  public List<AccessPolicy> listAccessRoles() throws DefaultApiException {
    try {
      List<AccessPolicy> policies = persistenceService.accessPolicyOps().getAllAccessRole();
      // A null or empty result from persistence is normalised to an empty list, so callers never
      // receive null.
      if (!CollectionUtil.isNullOrEmpty(policies)) {
        return policies;
      }
      LOGGER.info("No access role found");
      return Collections.emptyList();
    } catch (Exception e) {
      throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
    }
  }

  public void delete(String roleId) throws DefaultApiException {
    LOGGER.info("Deleting access role: {}", roleId);
    try {
      boolean success = persistenceService.accessPolicyOps().deleteAccessRole(roleId);
      // A false result from deleteAccessRole is treated as the role not existing.
      if (!success) {
        LOGGER.info("AccessRole not found: {}", roleId);
        throw new ResourceNotFoundException(Resource.PRIVILEGE);
      }
    } catch (Exception e) {
      throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
    }
  }

  /**
   * Null permissions fail with a NullPointerException, not an InvalidRequestException; only REGEX
   * permissions are checked further, and every other permission type passes as is.
   */
  public void validateAccessPolicy(AccessPolicy privilege) throws InvalidRequestException {
    Objects.requireNonNull(privilege.getPermissions(), "Permissions are null");
    for (Permission permission : privilege.getPermissions()) {
      switch (permission.type()) {
        case REGEX:
          // The cast relies on REGEX-typed permissions being RegexPermissionModel instances.
          validateRegExAccessPermission((RegexPermissionModel) permission);
          break;
        default:
          break;
      }
    }
  }

  private void validateRegExAccessPermission(RegexPermissionModel regExPermissions)
      throws InvalidRequestException {

    // The two column sets are mutually exclusive: if both are present, even as empty sets, the
    // permission is rejected before any pattern is compiled.
    if (regExPermissions.getAllButTheseColumns() != null
        && regExPermissions.getOnlyTheseColumns() != null) {
      throw new InvalidRequestException(
          DefaultPayload.instance(
              "Either of All but these or only these column can exist", regExPermissions));
    }
    // The dataset pattern and each column pattern are compiled in turn; the first
    // PatternSyntaxException stops validation and is reported as an invalid regex for the whole
    // permission.
    try {
      validateRegex(regExPermissions.getDataset());
      validateRegexColumnPermission(regExPermissions.getOnlyTheseColumns());
      validateRegexColumnPermission(regExPermissions.getAllButTheseColumns());
    } catch (PatternSyntaxException e) {
      throw new InvalidRequestException(
          DefaultPayload.instance("Invalid Regex definition", regExPermissions));
    }
  }

  private void validateRegexColumnPermission(Set<String> columns) {
    // A missing column set is allowed and means there is nothing to check.
    if (columns == null) {
      return;
    }
    for (String columnRegex : columns) {
      validateRegex(columnRegex);
    }
  }

  /**
   * Compiles the pattern only to prove it is well formed; the validators above discard the
   * returned Pattern.
   */
  public Pattern validateRegex(String regex) throws PatternSyntaxException {
    return Pattern.compile(regex);
  }
}
