/*
 * Reads all stored audit entries and inserts new ones, stamping each inserted entry with the
 * current request's client IP address; persistence failures are rethrown as DefaultApiException.
 */
package com.cyderel.web.rest.service;

import com.cyderel.entity.Audit;
import com.cyderel.persistence.ops.PersistenceException;
import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.response.DefaultPayload;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditService extends AbstractService {

  private static final Logger LOGGER = LoggerFactory.getLogger(AuditService.class);

  public List<Audit> get() throws DefaultApiException {
    try {
      // Only PersistenceException is translated here; runtime exceptions propagate unchanged.
      return persistenceService.auditOps().fetchAllAudit();
    } catch (PersistenceException e) {
      LOGGER.error(
          "Cyderel data exception caught while fetching list of users:{}", e.getMessage());
      throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
    }
  }

  public Boolean create(Audit audit) throws DefaultApiException {
    try {
      LOGGER.debug("adding audit entry {}", audit);
      // Any IP already set on the incoming entry is overwritten with the caller's address from the
      // request context.
      audit.setIp(getClientIpAddress());
      return persistenceService.auditOps().insert(audit);
    } catch (Exception e) {
      throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
    }
  }
}
