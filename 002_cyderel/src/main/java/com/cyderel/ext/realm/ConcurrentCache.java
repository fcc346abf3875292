/*
 * Keeps recently authenticated users in one process-wide map keyed by principal, so a credential
 * can be checked without contacting the directory. Entries are never removed here; their age is
 * judged only when they are read, by comparing the entry's creation time with the time-to-live.
 * The static authenticate method ties these pieces together: it fetches the singleton, matches the
 * name and password, then asks isExpired.
 */
package com.cyderel.ext.realm;

import com.cyderel.common.lang.Credential;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple cache implementation with lazy expiration of entries. The cache entries are not evicted automatically.
 */
public class ConcurrentCache implements Cache {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConcurrentCache.class);

	/**
	 * Six hours, which is 21,600,000 ms, used by the no-argument getInstance.
	 */
	public static final long CACHE_EXPIRY_MILLS = Duration.ofHours(6).toMillis();

	private final Map<String, Entity> map;
	private final long timeToLive;

	private static ConcurrentCache cache;

	public static final ConcurrentCache getInstance() {
		return getInstance(CACHE_EXPIRY_MILLS);
	}

	/**
	 * Only the call that creates the instance uses its expiry; later calls return the existing
	 * cache whatever they pass.
	 */
	public static final ConcurrentCache getInstance(long expiry) {
		if (cache != null)
			return cache;

		synchronized (ConcurrentCache.class) {
			if (cache == null) {
				LOGGER.info("Instantiating cache with expiry:{}", expiry);
				// 1 << 11 gives an initial map capacity of 2048.
				cache = new ConcurrentCache(expiry, expiry, 1 << 11);
			}
			return cache;
		}
	}

	private ConcurrentCache(long timeToLiveMillis, long cleanUpIntervalMillis, int cacheSize) {
		this.map = new ConcurrentHashMap<>(cacheSize);
		this.timeToLive = timeToLiveMillis;
	}

	/**
	 * A missing entry counts as expired. With the six-hour default, an entry created at time t
	 * expires once now minus t reaches 21,600,000 ms.
	 */
	public boolean isExpired(String key) {
		return cache.get(key) != null
				? System.currentTimeMillis() - cache.get(key).getLastAuthenticated() >= timeToLive
				: true;
	}

	@Override
	public void put(String key, Entity entity) {
		map.put(key, entity);
	}

	@Override
	public Entity putIfAbsent(String key, Entity entity) {
		return map.putIfAbsent(key, entity);
	}

	@Override
	public Entity get(String key) {
		return map.get(key);
	}

	@Override
	public boolean containsKey(String key) {
		return map.containsKey(key);
	}

	@Override
	public Entity remove(String key) {
		return map.remove(key);
	}

	/**
	 * Returns false when there is no entry or either field differs, and also when a matching entry
	 * has outlived the time-to-live.
	 */
	public static boolean authenticate(Credential credential) {
		LOGGER.info("Authenticating user from cache : {}", credential.getPrincipal());
		Entity entity = getInstance().get(credential.getPrincipal());
		if (entity == null)
			return false;

		if (entity.getUsername().equalsIgnoreCase(credential.getPrincipal())
				&& entity.getPassword().equals(credential.getSecret())) {
			return !cache.isExpired(credential.getPrincipal());
		} else {
			return false;
		}
	}
}
