/*
 * Response to a connection request that pairs the connection id with the datasource's database
 * layout, storing both as given, null included.
 */
package com.cyderel.web.rest.response;

import com.cyderel.datasource.layout.DatabaseLayout;

import lombok.Data;

@Data
public class ConnectResponse {

	private String connectionId;
	private DatabaseLayout datasourceLayout;

	public ConnectResponse(String connectionId, DatabaseLayout datasourceLayout) {
		super();
		this.connectionId = connectionId;
		this.datasourceLayout = datasourceLayout;
	}

}
