/*
 * Renders an object for logging as a prefix followed by a map of its annotated field values, with
 * optional extra name/value pairs appended. Only fields declared directly on the object's class
 * are read, so inherited fields never appear. Any reflection failure yields the fixed text
 * "ToStringBuilderFailed" instead of throwing.
 */
package com.cyderel.common.util;

import com.cyderel.common.lang.Pair;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToStringBuilder  {


	private static final Logger LOGGER = LoggerFactory.getLogger(ToStringBuilder.class);

	public static final String build(Object o) {
		String prefix = o.getClass().getSimpleName();
		return build(prefix, o);
	}

	public static final String build(String prefix, Object o) {
		return build(prefix, o, null);
	}
	
	
	public static final String build(String prefix, Object o, List<Pair<String, Object>> additional) {

		Map<String, Object> attributes = new LinkedHashMap<>();
		try {

			// Get the members of a class using getDeclaredFields()
			// from java.lang.Class.
			for (Field f : o.getClass().getDeclaredFields()) {

				// Only fields marked with @ToStringProperty are included
				ToStringProperty anot = f.getAnnotation(ToStringProperty.class);

				if (anot != null) {
					// Needed so private fields can be read; without it f.get throws
					// IllegalAccessException.
					f.setAccessible(true);
					Object value = f.get(o);
					attributes.put(f.getName(), value);
				}
			}
			
			if(!CollectionUtil.isNullOrEmpty(additional)) {
			// An extra pair whose name matches a field replaces that field's value but keeps the
			// field's position in the LinkedHashMap.
			additional.forEach(v -> attributes.put(v.getFirst(), v.getSecond()));
			}

		} catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
			LOGGER.error("Unexpecetd exception caught while checking constraints on fields", e);
			return "ToStringBuilderFailed";
		}

		return build(prefix, attributes);
	}

	public static String build(String prefix, Map<String, Object> keyValues) {

		// A prefix "User" with field id=7 gives "User{id=7}", using the map's own toString format.
		StringBuilder sb = new StringBuilder().append(prefix).append(keyValues.toString());

		return sb.toString();
	}

}
