/*
 * Decorates another GccProxy and forwards every operation to it unchanged, except close, which is
 * a no-op. Code that closes its proxy, for example with try-with-resources, therefore cannot shut
 * down a client or node owned elsewhere. destroyCache is still forwarded, so caches can be dropped
 * through this wrapper.
 */
package org.renvano.gmc.springdata.client;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.cache.CacheException;

import lombok.EqualsAndHashCode;

import org.apache.ignite.IgniteBinary;
import org.apache.ignite.cache.CacheKeyConfiguration;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.query.FieldsQueryCursor;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.renvano.gmc.springdata.cache.GccCacheProxy;

/**
 * Wrapper that prevents closing the original {@link GccProxy }.
 */
@EqualsAndHashCode
public class GccNonClosableProxy implements GccProxy {

    /**
     * The wrapped proxy, which keeps ownership of the underlying connection.
     */
    private final GccProxy proxy;

    public GccNonClosableProxy(GccProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public <K, V> GccCacheProxy<K, V> getOrCreateCache(String name) {
        return proxy.getOrCreateCache(name);
    }

    @Override
    public <K, V> GccCacheProxy<K, V> cache(String name) {
        return proxy.cache(name);
    }

    @Override public <K, V> GccCacheProxy<K, V> getOrCreateCache(String name, CacheMode cacheMode, String dataRegionName, int backups, CacheKeyConfiguration... cacheKeyCfg) {
        return proxy.getOrCreateCache(name, cacheMode, dataRegionName, backups, cacheKeyCfg);
    }

    @Override
    public Collection<String> cacheNames() {
        return proxy.cacheNames();
    }

    @Override
    public IgniteBinary binary() {
        return proxy.binary();
    }

    @Override public FieldsQueryCursor<List<?>> query(SqlFieldsQuery qry) {
        return proxy.query(qry);
    }

    @Override public void destroyCache(String cacheName) throws CacheException {
        proxy.destroyCache(cacheName);
    }

    @Override public Optional<String> getTableName(String cacheName) {
        return proxy.getTableName(cacheName);
    }

    /**
     * Deliberately leaves the wrapped proxy open; its owner must close it directly.
     */
    @Override
    public void close() throws Exception {
        // Do nothing.
    }

    /**
     * Returns the wrapped proxy's underlying client or node, not the wrapped proxy. Code holding
     * that object can still close it.
     */
    @Override
    public Object delegate() {
        return proxy.delegate();
    }
}
