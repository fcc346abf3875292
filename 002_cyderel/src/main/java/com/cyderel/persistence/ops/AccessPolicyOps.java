/*
 * Reads and writes AccessPolicy rows through the generic helpers of H2Ops, always keyed on the
 * policy_id column. It works out which policies apply to a given datasource and user by filtering
 * the full table in memory.
 */
package com.cyderel.persistence.ops;

import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.StringUtil;
import com.cyderel.entity.policy.AccessPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessPolicyOps extends H2Ops {

	private static final Logger LOGGER = LoggerFactory.getLogger(AccessPolicyOps.class);

	public AccessPolicyOps(JdbcConnectionPool h2ConPool) {
		super(h2ConPool);
	}

	public AccessPolicy getAccessRole(String policyId) throws PersistenceException {
		return queryForOne(AccessPolicy.class, WhereClause.where("policy_id").eq_QMark(), policyId);
	}

	public boolean update(AccessPolicy policy) throws PersistenceException {
		int count = this.update(AccessPolicy.class, policy, WhereClause.where("policy_id").eq_QMark(),
				policy.getId());
		// True only when exactly one row changed; no match (0) or several matches gives false.
		return count == 1;
	}

	public List<AccessPolicy> getAllAccessRole() throws PersistenceException {
		return query(AccessPolicy.class, null);
	}

	public boolean deleteAccessRole(String roleId) throws PersistenceException {
		LOGGER.debug("Deleting access role for id {}", roleId);
		return this.delete(AccessPolicy.class, WhereClause.where("policy_id").eq_QMark(), roleId) == 1;
	}

	public List<AccessPolicy> getAccessRoles(String datasourceId, String userId) throws PersistenceException {
		// Loads every policy and filters here rather than in SQL, so the cost grows with the whole
		// table.
		List<AccessPolicy> policies = getAllAccessRole();
		if (!CollectionUtil.isNullOrEmpty(policies)) {
			List<AccessPolicy> dsRoles = policies.stream()
					.filter(v -> StringUtil.safeEquals(v.getDatasourceId(), datasourceId)).collect(Collectors.toList());

			if (!CollectionUtil.isNullOrEmpty(dsRoles)) {
				List<AccessPolicy> results = new ArrayList<>();
				for (AccessPolicy ar : dsRoles) {
					if (ar.isUserMapped(userId)) {
						results.add(ar);
					}
				}
				return results;
			}
		}
		// Immutable empty list when nothing matches the datasource; a datasource match with no
		// mapped user instead returns an empty ArrayList.
		return Collections.emptyList();
	}
}
