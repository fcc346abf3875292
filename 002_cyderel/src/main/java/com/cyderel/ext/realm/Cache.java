/*
 * Contract for a string-keyed store of Entity objects, implemented by the process-wide login
 * cache.
 */
package com.cyderel.ext.realm;

public interface Cache {

	void put(String key, Entity entity);

	Entity putIfAbsent(String key, Entity entity);

	Entity get(String key);

	boolean containsKey(String key);

	Entity remove(String key);

}
