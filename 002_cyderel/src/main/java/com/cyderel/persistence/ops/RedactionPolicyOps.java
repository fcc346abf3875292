/*
 * Manages RedactionPolicy rows keyed on policy_id through H2Ops and works out which redaction
 * policies apply to a datasource and user, in the same shape as the access-policy operations.
 */
package com.cyderel.persistence.ops;

import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.StringUtil;
import com.cyderel.entity.policy.RedactionPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedactionPolicyOps extends H2Ops {

	private static final Logger LOGGER = LoggerFactory.getLogger(RedactionPolicyOps.class);

	public RedactionPolicyOps(JdbcConnectionPool h2ConPool) {
		super(h2ConPool);
	}

	public RedactionPolicy getRedactionRole(String roleId) throws PersistenceException {
		return queryForOne(RedactionPolicy.class, WhereClause.where("policy_id").eq_QMark(), roleId);
	}

	public List<RedactionPolicy> getAllRedactionRole() throws PersistenceException {
		return query(RedactionPolicy.class, null);
	}

	public boolean update(RedactionPolicy role) throws PersistenceException {
		LOGGER.info("Updating redaction role for {}", role);
		int count = this.update(RedactionPolicy.class, role, WhereClause.where("policy_id").eq_QMark(),
				role.getId());
		// Exactly one updated row means success; zero or several gives false.
		return count == 1;
	}

	public boolean deleteRedactionRole(String roleId) throws PersistenceException {
		LOGGER.info("Deleting redaction role for id {}", roleId);
		int count = this.delete(RedactionPolicy.class, WhereClause.where("policy_id").eq_QMark(), roleId);
		return count == 1;
	}

	public List<RedactionPolicy> getRedactionRoles(String dsId, String userId) throws PersistenceException {
		// All policies are fetched, then narrowed in memory, first by datasource id and then by
		// user mapping.
		List<RedactionPolicy> roles = getAllRedactionRole();
		if (!CollectionUtil.isNullOrEmpty(roles)) {
			List<RedactionPolicy> dsRoles = roles.stream()
					.filter(v -> StringUtil.safeEquals(v.getDatasourceId(), dsId))
					.collect(Collectors.toList());
			if (!CollectionUtil.isNullOrEmpty(dsRoles)) {
				List<RedactionPolicy> results = new ArrayList<>();
				// Example: of three policies, two are for dsId and one of those maps userId, which
				// yields a one-element list.
				for (RedactionPolicy ar : dsRoles) {
					if (ar.isUserMapped(userId)) {
						results.add(ar);
					}
				}
				return results;
			}
		}
		// Returned when there are no policies or none for dsId; this list is immutable, unlike the
		// empty ArrayList returned when the datasource matches but no user does.
		return Collections.emptyList();
	}

}
