package com.cyderel.entity.user;

import com.cyderel.ext.realm.UserRealm;
import com.cyderel.persistence.FlattenedField;
import com.cyderel.persistence.Relation;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A user row of the users table; id and name come from UserRef (user_id, name).
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Relation("users")
public class User extends UserRef {

	private static final long serialVersionUID = -2268450981467043371L;

	@FlattenedField("email")
	private String email;

	@FlattenedField("realm")
	private UserRealm.Type realm;

	@FlattenedField("active")
	private boolean active;

	@FlattenedField("secret")
	private String secret;

	@Builder
	public User(String userId, String name, String email, UserRealm.Type realm, boolean active, String secret) {
		super(userId, name);
		this.email = email;
		this.realm = realm;
		this.active = active;
		this.secret = secret;
	}

	/**
	 * Returns a new reference with only id and name.
	 */
	public UserRef userRef() {
		return new UserRef(getId(), getName());
	}
}
