package com.cyderel.persistence;

import com.cyderel.entity.user.User;
import com.cyderel.ext.realm.UserRealm;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UserResultsetExtractor implements ResultsetExtractor<User> {

	/**
	 * Advances the cursor itself and returns null when the result set has no rows.
	 */
	@Override
	public User extractFirst(ResultSet rs) throws SQLException {
		if (rs.next()) {
			return extract(rs);
		}
		return null;
	}

	@Override
	public List<User> extractAll(ResultSet rs) throws SQLException {
		List<User> users = new ArrayList<>();
		while (rs.next()) {
			users.add(extract(rs));
		}
		return users;
	}

	/**
	 * Reads the row the caller has already moved to; it does not call next().
	 */
	@Override
	public User extractCurrentRow(ResultSet rs) throws SQLException {
		return extract(rs);
	}

	/**
	 * The realm column holds the enum name; NULL gives a null realm.
	 */
	private User extract(ResultSet rs) throws SQLException {
		User user = new User();
		user.setId(rs.getString("user_id"));
		user.setName(rs.getString("name"));
		user.setEmail(rs.getString("email"));
		String realm = rs.getString("realm");
		user.setRealm(realm != null ? UserRealm.Type.valueOf(realm) : null);
		user.setActive(rs.getBoolean("active"));
		user.setSecret(rs.getString("secret"));
		return user;
	}

}
