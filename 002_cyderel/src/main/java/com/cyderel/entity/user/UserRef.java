package com.cyderel.entity.user;

import com.cyderel.persistence.FlattenedField;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Id and name of a user. Stored inside other entities' JSON; as the base of User its fields are
 * the user_id and name columns.
 */
@Data
@NoArgsConstructor
public class UserRef implements Serializable {

	private static final long serialVersionUID = 5326113436870145432L;

	@FlattenedField("user_id")
	private String id;

	@FlattenedField("name")
	private String name;

	public UserRef(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Copies only id and name, so a User passed in gives a plain reference.
	 */
	public UserRef(UserRef ref) {
		this(ref.getId(), ref.getName());
	}
}
