/*
 * Wraps a redaction policy for a response, replacing its datasource id with a DatasourceRef
 * resolved by the caller's processor. The constructor copies the policy's properties in first and
 * resolves the id afterwards.
 */
package com.cyderel.web.rest.response;

import com.cyderel.common.lang.FunctionWithThrows;
import com.cyderel.common.util.ObjectUtil;
import com.cyderel.entity.datasource.DatasourceRef;
import com.cyderel.entity.policy.RedactionPolicy;
import com.cyderel.web.rest.DefaultApiException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import lombok.Getter;

@Getter
public class RedactionPolicyView extends RedactionPolicy {

	/**
	 * Kept out of the JSON so that only the resolved datasource appears, not the bare id.
	 */
	@JsonIgnore
	@Override
	public String getDatasourceId() {
		return super.getDatasourceId();
	}

	private DatasourceRef datasource;

	public RedactionPolicyView(RedactionPolicy policy, FunctionWithThrows<String, DatasourceRef> processor)
			throws DefaultApiException {
		Objects.requireNonNull(policy, "policy  is null");
		// A failure in the copy or the lookup surfaces as a DefaultApiException holding just the
		// message; a null policy throws before this try, unwrapped.
		try {
			ObjectUtil.copyProperties(policy, this, true);
			this.datasource = processor.apply(policy.getDatasourceId());
		} catch (Exception e) {
			throw new DefaultApiException(new DefaultPayload(e.getMessage()));
		}
	}

	public RedactionPolicyView() {
	}

}
