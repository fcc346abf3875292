/*
 * Builds a response form of a rest source by copying the given source's properties into this view
 * and then resolving its datasource id into a DatasourceRef through the supplied processor.
 */
package com.cyderel.web.rest.response;

import com.cyderel.common.lang.FunctionWithThrows;
import com.cyderel.common.util.ObjectUtil;
import com.cyderel.entity.RestSource;
import com.cyderel.entity.datasource.DatasourceRef;
import com.cyderel.web.rest.DefaultApiException;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

import lombok.Getter;

/**
 * Represents a rest source in an api response.
 */
@Getter
public class RestSourceView extends RestSource {

	/**
	 * Jackson skips this getter, so the output shows the datasource object rather than its id.
	 */
	@JsonIgnore
	@Override
	public String getDatasourceId() {
		return super.getDatasourceId();
	}

	private DatasourceRef datasource;

	public RestSourceView(RestSource restSource, FunctionWithThrows<String, DatasourceRef> processor)
			throws DefaultApiException {
		Objects.requireNonNull(restSource, "restSource  is null");
		// Exceptions from copying or resolving, a null processor included, are turned into a
		// DefaultApiException with only the message kept.
		try {
			ObjectUtil.copyProperties(restSource, this, true);
			this.datasource = processor.apply(restSource.getDatasourceId());
		} catch (Exception e) {
			throw new DefaultApiException(new DefaultPayload(e.getMessage()));
		}
	}

}
