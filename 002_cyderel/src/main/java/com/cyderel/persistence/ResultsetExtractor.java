/*
 * Declares how rows of a JDBC ResultSet become entities, and adds a static helper that turns a SQL
 * array into a Set.
 */
package com.cyderel.persistence;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * A ResultSetExtractor is used to extract entity from the given resultset
 * 
 *
 */
public interface ResultsetExtractor<T extends Object> {

	public T extractFirst(ResultSet rs) throws SQLException;

	public List<T> extractAll(ResultSet rs) throws SQLException;

	public T extractCurrentRow(ResultSet rs) throws SQLException;

	/**
	 * A JDBC array's result set holds the element index in column 1 and the value in column 2,
	 * hence getObject(2); duplicates collapse, and a null array gives null rather than an empty
	 * set.
	 */
	public static <T> Set<T> extractArray(Array arr, Class<T> type) throws SQLException {
		if (arr != null) {
			ResultSet rs = arr.getResultSet();
			Set<T> set = new HashSet<>();
			while (rs.next()) {
				set.add(rs.getObject(2, type));
			}
			return set;
		}
		return null;
	}

}
