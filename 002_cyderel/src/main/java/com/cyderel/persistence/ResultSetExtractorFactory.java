/*
 * Picks the ResultsetExtractor for users and user sessions, either by table name compared ignoring
 * case or by exact entity class; any other table or class gives null.
 */
package com.cyderel.persistence;

import com.cyderel.entity.user.User;
import com.cyderel.entity.user.UserSession;

import java.util.Objects;

public class ResultSetExtractorFactory {

	public static ResultsetExtractor<?> getResultSetExtractor(String tableName) {
		switch (tableName.toLowerCase()) {
			case "users":
				return new UserResultsetExtractor();
			case "user_sessions":
				return new UserSessionResultsetExtractor();
		}
		return null;
	}

	public static <T> ResultsetExtractor<T> getResultSetExtractor(Class<T> entityClass) {
		Objects.requireNonNull(entityClass, "entity class is null");
		// Compared by class identity, so a subclass of User gets null.
		if (User.class == entityClass) {
			return (ResultsetExtractor<T>) new UserResultsetExtractor();
		} else if (entityClass == UserSession.class) {
			return (ResultsetExtractor<T>) new UserSessionResultsetExtractor();
		} else
			return null;
	}
}
