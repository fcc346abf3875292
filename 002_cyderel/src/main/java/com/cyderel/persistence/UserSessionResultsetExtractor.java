/*
 * Maps rows of a user-session result set to UserSession objects by copying token, user id, role,
 * active flag and ctime from named columns. The three entry points differ only in how they move
 * the cursor.
 */
package com.cyderel.persistence;

import com.cyderel.entity.user.UserRole;
import com.cyderel.entity.user.UserSession;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UserSessionResultsetExtractor implements ResultsetExtractor<UserSession> {

	@Override
	public UserSession extractFirst(ResultSet rs) throws SQLException {
		// Advances the cursor once, so only the first row is read, and an empty result gives null.
		if (rs.next()) {
			return extract(rs);
		}
		return null;
	}

	@Override
	public List<UserSession> extractAll(ResultSet rs) throws SQLException {
		List<UserSession> sessions = new ArrayList<>();
		while (rs.next()) {
			sessions.add(extract(rs));
		}

		return sessions;
	}

	@Override
	public UserSession extractCurrentRow(ResultSet rs) throws SQLException {
		// Does not move the cursor, so the caller must already have it on a row.
		return extract(rs);
	}

	private UserSession extract(ResultSet rs) throws SQLException {
		UserSession session = new UserSession();
		session.setToken(rs.getString("token"));
		session.setUserId(rs.getString("user_id"));
		session.setAuthorizedAs(UserRole.from(rs.getString("authorized_as")));
		session.setActive(rs.getBoolean("active"));
		session.setCtime(rs.getLong("ctime"));
		return session;
	}

}
