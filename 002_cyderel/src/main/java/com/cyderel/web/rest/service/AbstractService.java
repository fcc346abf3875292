/*
 * Base class for the REST services. Each instance binds a persistence service from the factory
 * when it is constructed. It offers helpers that read the current request's session, client
 * address and headers through ApiRequestContext. Subclasses use it to turn user, group and
 * datasource ids into reference objects through the persistence operations. It also records audit
 * entries, which are written only when the "audit" configuration value is true.
 */
package com.cyderel.web.rest.service;

import com.cyderel.common.config.Configuration;
import com.cyderel.common.lang.FunctionWithThrows;
import com.cyderel.entity.Audit;
import com.cyderel.entity.datasource.Datasource;
import com.cyderel.entity.datasource.DatasourceRef;
import com.cyderel.entity.user.User;
import com.cyderel.entity.user.UserGroup;
import com.cyderel.entity.user.UserGroupRef;
import com.cyderel.entity.user.UserRef;
import com.cyderel.persistence.PersistenceService;
import com.cyderel.persistence.PersistenceServiceFactory;
import com.cyderel.persistence.ops.PersistenceException;
import com.cyderel.web.ApiRequestContext;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractService {

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractService.class);
  /**
   * Read once when the class loads, so later configuration changes do not toggle auditing; "true"
   * in any letter case enables it.
   */
  private static final boolean auditOn =
      Configuration.instance().getString("audit").equalsIgnoreCase("TRUE");
  /**
   * Exposes getDatasourceRef as a FunctionWithThrows so callers can pass the lookup around as a
   * function value.
   */
  public FunctionWithThrows<String, DatasourceRef> datasourceRefFunction = this::getDatasourceRef;
  protected PersistenceService<?> persistenceService;

  public AbstractService() {
    LOGGER.trace("Binding persistence service");
    persistenceService = PersistenceServiceFactory.getPersistenceService();
  }

  /**
   * Returns null when the current request carries no user session; getSessionId follows the same
   * rule for the token.
   */
  protected String getUserId() {
    return ApiRequestContext.context().getUserSession() != null
        ? ApiRequestContext.context().getUserSession().getUserId()
        : null;
  }

  protected User getRequester() throws PersistenceException {
    return persistenceService.userOps().getUserById(getUserId());
  }

  protected UserRef getRequesterRef() throws PersistenceException {
    return getRequester().userRef();
  }

  protected String getSessionId() {
    return ApiRequestContext.context().getUserSession() != null
        ? ApiRequestContext.context().getUserSession().getToken()
        : null;
  }

  /**
   * Ids that resolve to no user are logged and skipped, so the returned set can be smaller than
   * the input; an empty input yields an empty set.
   */
  protected Set<UserRef> getUserRefs(Set<String> userIds) throws PersistenceException {
    Set<UserRef> ret = new HashSet<>();
    for (String u : userIds) {
      User user = persistenceService.userOps().getUserById(u);
      if (user != null) {
        ret.add(user.userRef());
      } else {
        LOGGER.error("User not found: {}", u);
      }
    }
    return ret;
  }

  protected Set<UserGroupRef> getUserGroupRefs(Set<String> groupIds) throws PersistenceException {
    Set<UserGroupRef> ret = new HashSet<>();
    for (String g : groupIds) {
      UserGroup group = persistenceService.userGroupOps().fetchUserGroup(g);
      if (group != null) {
        ret.add(group.userGroupRef());
      } else {
        LOGGER.error("UserGroup not found: {}", g);
      }
    }
    return ret;
  }

  /**
   * Returns null rather than throwing when no datasource has the given id.
   */
  public DatasourceRef getDatasourceRef(String datasourceId) throws PersistenceException {
    Datasource datasource = persistenceService.dataSourceOps().getDatasource(datasourceId);
    return datasource != null ? datasource.datasourceRef() : null;
  }

  protected String getClientIpAddress() {
    return ApiRequestContext.context().getClientIpAddress();
  }

  /**
   * Any failure while building or saving the entry, including a failed requester lookup, is logged
   * and swallowed, so auditing never makes the calling operation fail; a null datasource is
   * recorded with a null datasource id.
   */
  protected void audit(DatasourceRef ds, String trace, Audit.Operation op, String status) {
    try {
      if (auditOn) {
        Audit audit =
            Audit.builder()
                .user(getRequesterRef())
                .status(status)
                .traceId(trace)
                .ip(getClientIpAddress())
                .client(ApiRequestContext.context().getHeaderValue("user-agent"))
                .op(op)
                .datasourceId(ds == null ? null : ds.getId())
                .build();
        persistenceService.auditOps().save(audit);
      }
    } catch (Exception e) {
      LOGGER.error("Failed to write audit log", e);
    }
  }
}
