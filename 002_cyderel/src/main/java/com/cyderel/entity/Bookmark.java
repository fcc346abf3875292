/*
 * Stores one named query of a user together with the datasource and schema it runs on. Lombok
 * generates accessors, equals, hashCode and toString, and the no-argument constructor leaves every
 * field null.
 */
package com.cyderel.entity;

import com.cyderel.common.util.UUIDGenerator;
import com.cyderel.persistence.FlattenedField;
import com.cyderel.persistence.Relation;
import com.cyderel.persistence.StoreJson;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A query a user saved by name.
 */
@Data
@NoArgsConstructor
@Relation("bookmarks")
@StoreJson
public class Bookmark {

	@FlattenedField("bookmark_id")
	private String id;

	@FlattenedField("user_id")
	private String userId;

	private String query;

	private String name;

	private String datasource;

	private String schema;

	/**
	 * Every build assigns a fresh id.
	 */
	@Builder
	public Bookmark(String userId, String query, String name, String datasource, String schema) {
		// id is not a builder parameter, so only the setter can change it afterwards.
		this.id = UUIDGenerator.uuid();
		this.userId = userId;
		this.query = query;
		this.name = name;
		this.datasource = datasource;
		this.schema = schema;
	}
}
