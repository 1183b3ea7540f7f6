/*
 * Adapts a node-side IgniteCache to GccCacheProxy by forwarding each call to the wrapped cache.
 * withExpiryPolicy and withKeepBinary wrap the derived IgniteCache in a new GccNodeCacheProxy, so
 * callers keep the extended interface. The configuration getters read the cache's
 * CacheConfiguration on every call.
 */
package org.renvano.gmc.springdata.cache;

import java.util.Map;

import javax.cache.expiry.ExpiryPolicy;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.springdata.proxy.IgniteNodeCacheProxy;

public class GccNodeCacheProxy<K, V> extends IgniteNodeCacheProxy<K, V> implements GccCacheProxy<K, V> {

    public GccNodeCacheProxy(IgniteCache<K, V> cache) {
        super(cache);
    }

    @Override public GccCacheProxy<K, V> withExpiryPolicy(ExpiryPolicy expirePlc) {
        // Returns a new wrapper around a new projection; this instance keeps its previous policy.
        return new GccNodeCacheProxy<>(delegate().withExpiryPolicy(expirePlc));
    }

    @Override public <K1, V1> GccNodeCacheProxy<K1, V1> withKeepBinary() {
        return new GccNodeCacheProxy<>(delegate().withKeepBinary());
    }

    @Override public String getDataRegionName() {
        // The configuration is fetched on each call; the factory's region check treats a null
        // result as the default region.
        return delegate().getConfiguration(CacheConfiguration.class).getDataRegionName();
    }

    @Override public int getBackups() {
        return delegate().getConfiguration(CacheConfiguration.class).getBackups();
    }

    @Override public CacheMode getCacheMode() {
        return delegate().getConfiguration(CacheConfiguration.class).getCacheMode();
    }

    @Override public String getGroupName() {
        return delegate().getConfiguration(CacheConfiguration.class).getGroupName();
    }

    @Override public boolean isClosed() {
        return delegate().isClosed();
    }

    @Override public V getAndRemove(K key) {
        return delegate().getAndRemove(key);
    }

    @Override public V getAndPut(K key, V val) {
        return delegate().getAndPut(key, val);
    }

    @Override public boolean replace(K key, V oldVal, V newVal) {
        return delegate().replace(key, oldVal, newVal);
    }

    @Override public void putAllAsync(Map<? extends K, ? extends V> map) {
        // The future returned by the delegate is dropped, so callers cannot wait for the write or
        // see it fail.
        delegate().putAllAsync(map);
    }
}
