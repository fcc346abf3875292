/*
 * An Audit variant for responses. Its JSON leaves out the raw datasource id and instead carries a
 * DatasourceRef, which the processor given to the constructor resolves from that id.
 */
package com.cyderel.entity;

import com.cyderel.common.lang.FunctionWithThrows;
import com.cyderel.common.util.ObjectUtil;
import com.cyderel.entity.datasource.DatasourceRef;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.response.DefaultPayload;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
public class AuditView extends Audit {

	private DatasourceRef datasourceRef;

	@Override
	@JsonIgnore
	public String getDatasourceId() {
		return super.getDatasourceId();
	}

	/**
	 * A null audit throws NullPointerException straight away. Any failure inside the property copy
	 * or the lookup, including one caused by a null processor, is rethrown as a
	 * DefaultApiException that carries the original message.
	 */
	public AuditView(Audit audit, FunctionWithThrows<String, DatasourceRef> processor) throws DefaultApiException {
		super();
		Objects.requireNonNull(audit, "audit  is null");
		try {
			ObjectUtil.copyProperties(audit, this, true);
			this.datasourceRef = processor.apply(audit.getDatasourceId());
		} catch (Exception e) {
			throw new DefaultApiException(new DefaultPayload(e.getMessage()));
		}
	}

}
