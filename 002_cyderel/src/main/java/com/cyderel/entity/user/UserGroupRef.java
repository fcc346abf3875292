package com.cyderel.entity.user;

import com.cyderel.persistence.FlattenedField;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Id and name of a user group; as the base of UserGroup its fields are the group_id and name
 * columns.
 */
@Data
@NoArgsConstructor
public class UserGroupRef implements Serializable {

	private static final long serialVersionUID = -6103516326150287640L;

	@FlattenedField("group_id")
	private String id;

	@FlattenedField("name")
	private String name;

	public UserGroupRef(String id, String name) {
		this.id = id;
		this.name = name;
	}
}
