/*
 * Hands Spring a cache for each requested name, backed by an Ignite cache of that name reached
 * through the given proxy and factory. Caches are built on first lookup and kept in a concurrent
 * map, so later lookups of a name return the same instance.
 */
package org.renvano.gmc.springcache;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.cache.GccRecreateCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;

/**
 *
 * Custom implementation of spring {@link CacheManager}
 * in order to enable multi-ignite configuration.
 *
 */
@RequiredArgsConstructor
@Data
@Slf4j
public class CustomSpringCacheManager implements CacheManager {

    /** Ignite. */
    private final GccProxy ignite;

    /** Cache proxy factory. */
    private final GccCacheProxyFactory cacheProxyFactory;

    /** Caches. */
    private final Map<String, Cache> caches = new ConcurrentHashMap<>();

    @Override
    public Cache getCache(final String name) {
        // computeIfAbsent builds a missing cache at most once per name even under concurrent
        // calls, so this never returns null; a null name makes the map throw.
        return caches.computeIfAbsent(name, this::createCache);
    }

    @Override
    public Collection<String> getCacheNames() {
        // Read-only live view listing only the names looked up so far.
        return Collections.unmodifiableSet(caches.keySet());
    }

    /**
     * Create new cache.
     *
     * @param cacheName Cache name.
     */
    private Cache createCache(final String cacheName) {
        return new SpringCacheProxy(new GccRecreateCacheProxy<>(ignite, cacheName, cacheProxyFactory));
    }
}
