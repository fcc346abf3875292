/*
 * Caches, for each rest source id, the stored query with its ${...} variables turned into "?"
 * placeholders, paired with the declared params those variables refer to. The first lookup of an
 * id runs the CacheLoader, which by default reads the rest source through the persistence service.
 * The cache holds at most 1000 entries and reloads an entry on access once it is 12 hours old.
 * getQuery, getParams and getQueryAndParams all read the same cached pair.
 */
package com.cyderel.query;

import com.cyderel.common.lang.Pair;
import com.cyderel.common.util.StringUtil;
import com.cyderel.entity.RestSource;
import com.cyderel.entity.RestSource.Param;
import com.cyderel.persistence.PersistenceServiceFactory;
import com.cyderel.persistence.ops.PersistenceException;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestSourceQueryCache {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestSourceQueryCache.class);

    private static final Duration CACHE_REFRESH_DURATION = Duration.ofHours(12);

    private static final int CACHE_MAX_SIZE = 1000;

    /**
     * Non-greedy, so "${a} and ${b}" gives two matches, not one match running from the first "${"
     * to the last "}".
     */
    private final static Pattern REGEX = Pattern.compile("\\$\\{(.+?)\\}");

    private final LoadingCache<String, Pair<String, List<Param>>> cache;

    public RestSourceQueryCache() {
        this(new RestSourceCacheLoader());
    }

    public RestSourceQueryCache(CacheLoader<String, Pair<String, List<Param>>> loader) {
        // Past 1000 entries the cache evicts some to make room, and an entry written more than 12
        // hours ago is reloaded on its next access.
        this.cache = CacheBuilder.newBuilder().maximumSize(CACHE_MAX_SIZE).refreshAfterWrite(CACHE_REFRESH_DURATION)
                .build(loader);
    }

    public String getQuery(String id) throws ExecutionException {

        Pair<String, List<Param>> pair = cache.get(id);
        return pair != null ? pair.getFirst() : null;
    }

    public List<Param> getParams(String id) throws ExecutionException {

        Pair<String, List<Param>> pair = cache.get(id);
        return pair != null ? pair.getSecond() : null;
    }

    public Pair<String, List<Param>> getQueryAndParams(String id) throws ExecutionException {
        return cache.get(id);
    }

    /** Drops the entry of an updated rest source, so the next lookup loads the stored one. */
    public void invalidate(String id) {
        cache.invalidate(id);
    }

    static class RestSourceCacheLoader extends CacheLoader<String, Pair<String, List<Param>>> {

        @Override
        public Pair<String, List<Param>> load(String key) throws Exception {

            RestSource rsrc = PersistenceServiceFactory.getPersistenceService().restSourceOps().getRestSourceById(key);
            if (rsrc != null) {
                Pair<String, List<Param>> pair = Pair.of(formatQuery(rsrc.getQuery()), extractParams(rsrc));
                LOGGER.debug("Loaded:{}", pair);
                return pair;
            }

            LOGGER.trace("RestSource for id {} not found", key);
            // The cache takes no null, so a missing source reaches get as an ExecutionException.
            throw new PersistenceException("RestSource for id " + key + " not found");
        }

        /**
         * Walks the placeholders in query order and appends every declared param whose name
         * matches each one. For "x=${id} or y=${id}" with one declared "id" param, the list is
         * [id, id], which lines up with the two "?" from formatQuery. A placeholder with no
         * matching param adds nothing, so the list can be shorter than the "?" count.
         */
        List<Param> extractParams(RestSource rsrc) {

            Matcher matcher = REGEX.matcher(rsrc.getQuery());

            List<Param> params = new ArrayList<>();

            matcher.results().forEach(match -> {

                final String variable = match.group();

                // Strips the leading "${" and the trailing "}", then trims, so "${ id }" gives
                // "id".
                final String token = variable.substring(2, variable.length() - 1).trim();

                // find the parameters declared with this name
                for (Param param : rsrc.getParams()) {
                    if (StringUtil.safeEquals(param.getName(), token, false)) {
                        params.add(param);
                    }
                }

            });

            return params;
        }

        /**
         * Replaces each ${...} with "?", so "select * from t where x=${x}" becomes "select * from
         * t where x=?".
         */
        String formatQuery(String unformattedQuery) {
            Matcher matcher = REGEX.matcher(unformattedQuery);
            return matcher.replaceAll("?");
        }

    }
}
