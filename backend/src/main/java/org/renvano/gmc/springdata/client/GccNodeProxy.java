/*
 * Adapts an embedded server or client node (IgniteEx) to the GccProxy contract. Caches are wrapped
 * in GccNodeCacheProxy, and the single-argument getOrCreateCache is routed through the shared
 * factory with this proxy. Unlike the thin-client variant, SQL runs straight through the node's
 * internal query processor rather than a public API. context() exposes the kernal context to
 * callers that need node internals.
 */
package org.renvano.gmc.springdata.client;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.cache.CacheException;

import lombok.EqualsAndHashCode;

import org.apache.commons.collections.CollectionUtils;
import org.apache.ignite.IgniteBinary;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteException;
import org.apache.ignite.cache.CacheKeyConfiguration;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.QueryEntity;
import org.apache.ignite.cache.query.FieldsQueryCursor;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.internal.GridKernalContext;
import org.apache.ignite.internal.IgniteEx;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.cache.GccNodeCacheProxy;

@EqualsAndHashCode
public class GccNodeProxy implements GccProxy {
    protected final IgniteEx ignite;

    private final GccCacheProxyFactory cacheProxyFactory;

    public GccNodeProxy(IgniteEx ignite, GccCacheProxyFactory cacheProxyFactory) {
        this.ignite = ignite;

        this.cacheProxyFactory = cacheProxyFactory;
    }

    @Override
    public <K, V> GccCacheProxy<K, V> getOrCreateCache(String name) {
        return cacheProxyFactory.getOrCreateCache(this, name);
    }

    @Override
    public <K, V> GccCacheProxy<K, V> cache(String name) {
        IgniteCache<K, V> cache = ignite.cache(name);
        // ignite.cache returns null for an unknown name, and that null is passed through
        // unwrapped.
        return cache == null ? null : new GccNodeCacheProxy<>(cache);
    }

    @Override public <K, V> GccCacheProxy<K, V> getOrCreateCache(String name, CacheMode cacheMode, String dataRegionName, int backups, CacheKeyConfiguration... cacheKeyCfg) {
        // Creating a cache on a node that is shutting down is refused up front with an
        // IgniteException, before any configuration is built.
        if (ignite.context().isStopping())
            throw new IgniteException("Operation has been cancelled (node is stopping).");

        return new GccNodeCacheProxy<>(ignite.getOrCreateCache(new CacheConfiguration()
            .setName(name)
            .setCacheMode(cacheMode)
            .setDataRegionName(dataRegionName)
            .setBackups(backups)
            .setKeyConfiguration(cacheKeyCfg)));
    }

    @Override
    public IgniteBinary binary() {
        return ignite.binary();
    }

    @Override public FieldsQueryCursor<List<?>> query(SqlFieldsQuery qry) {
        // Runs the query through the node's query processor rather than through a cache, passing
        // false as the second argument.
        return ignite.context().query().querySqlFields(qry, false);
    }

    @Override public void destroyCache(String cacheName) throws CacheException {
        ignite.destroyCache(cacheName);
    }

    @Override public Optional<String> getTableName(String cacheName) {
        // The configuration is requested as CacheConfiguration and then cast, because query
        // entities here are a Collection rather than an array. The first entity in iteration order
        // supplies the table name. The result is empty if the cache is missing or has no entities.
        return Optional.ofNullable(ignite.cache(cacheName))
            .map(cache -> (CacheConfiguration<?, ?>)cache.getConfiguration(CacheConfiguration.class))
            .map(CacheConfiguration::getQueryEntities)
            .filter(CollectionUtils::isNotEmpty)
            .map(entities -> entities.stream().findFirst().get())
            .map(QueryEntity::getTableName);
    }

    @Override public Collection<String> cacheNames() {
        return ignite.cacheNames();
    }

    public GridKernalContext context() {
        return ignite.context();
    }

    @Override public void close() throws Exception {
        // Stops the node itself, not just this view of it.
        ignite.close();
    }

    @Override
    public IgniteEx delegate() {
        return ignite;
    }
}
