/*
 * The constructor fills the view from the given datasource through ObjectUtil.copyProperties. The
 * credential stays readable from Java, since only Jackson skips the overridden getter.
 */
package com.cyderel.web.rest.response;

import com.cyderel.common.lang.Credential;
import com.cyderel.common.util.ObjectUtil;
import com.cyderel.entity.datasource.Datasource;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Datasource response with the credential hidden.
 */
public class DatasourceView extends Datasource {

	private static final long serialVersionUID = -8885894684351459652L;

	public DatasourceView(Datasource s) {
		super();
		ObjectUtil.copyProperties(s, this, true);

	}

	@JsonIgnore
	@Override
	public Credential getCredential() {
		return super.getCredential();
	}

}
