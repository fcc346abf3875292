/*
 * Adds a member set, a creator and an active flag to the id and name held by its parent reference
 * type, and maps the group to the "usergroups" relation. The active flag is also marked as a
 * flattened field named "active".
 */
package com.cyderel.entity.user;

import com.cyderel.common.util.StringUtil;
import com.cyderel.common.util.UUIDGenerator;
import com.cyderel.persistence.FlattenedField;
import com.cyderel.persistence.Relation;
import com.cyderel.persistence.StoreJson;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Set;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Relation("usergroups")
@StoreJson
public class UserGroup extends UserGroupRef implements Serializable {

	private static final long serialVersionUID = 3771003637875258260L;

	public static final String COL_ACTIVE = "active";

	private Set<UserRef> members;

	private UserRef creator;

	@FlattenedField(COL_ACTIVE)
	private boolean active;

	/**
	 * Each built group gets a newly generated UUID as its id and always starts active, whatever
	 * the caller passes.
	 */
	@Builder
	public UserGroup(String name, Set<UserRef> members, UserRef creator) {
		super(UUIDGenerator.uuid(), name);
		this.members = members;
		this.creator = creator;
		this.active = true;
	}

	/**
	 * Returns a new reference carrying only this group's id and name, without members or creator.
	 */
	public UserGroupRef userGroupRef() {
		return new UserGroupRef(this.getId(), this.getName());
	}

	@JsonIgnore
	public boolean isUserMember(String userId) {
		// A blank id never matches a member, and a group with no member set has no members, so
		// neither is scanned.
		if (StringUtil.isBlank(userId) || members == null)
			return false;
		// Scans the members in order and compares ids with safeEquals, stopping at the first
		// match.
		return members.stream().filter(v -> {
			return StringUtil.safeEquals(userId, v.getId());
		}).findFirst().isPresent();
	}
}
