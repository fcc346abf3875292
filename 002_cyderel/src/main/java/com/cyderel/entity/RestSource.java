package com.cyderel.entity;

import com.cyderel.common.util.UUIDGenerator;
import com.cyderel.entity.user.UserRef;
import com.cyderel.persistence.FlattenedField;
import com.cyderel.persistence.Relation;
import com.cyderel.persistence.StoreJson;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A saved query on a datasource, run with named ${param} values.
 */
@Data
@NoArgsConstructor
@Relation("restsources")
@StoreJson
public class RestSource {

	@FlattenedField("restsource_id")
	private String id;

	private String name;

	private UserRef createdBy;

	private String datasourceId;

	private String schema;

	private String query;

	private List<Param> params;

	/**
	 * Every build assigns a fresh id.
	 */
	@Builder
	public RestSource(String name, UserRef createdBy, String datasourceId, String schema, String query,
			List<Param> params) {
		this.id = UUIDGenerator.uuid();
		this.name = name;
		this.createdBy = createdBy;
		this.datasourceId = datasourceId;
		this.schema = schema;
		this.query = query;
		this.params = params;
	}

	/**
	 * A declared query parameter. format is the SimpleDateFormat pattern of DATE and TIMESTAMP
	 * values.
	 */
	@Data
	@NoArgsConstructor
	@AllArgsConstructor
	public static class Param {

		private String name;

		private Type type;

		private Object defaultValue;

		private boolean mandatory;

		private String format;

		public enum Type {
			STRING, INT, DECIMAL, DATE, TIMESTAMP
		}
	}
}
