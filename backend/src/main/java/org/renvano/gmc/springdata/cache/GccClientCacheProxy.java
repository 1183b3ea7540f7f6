/*
 * Wraps an Ignite thin-client cache so it meets the GccCacheProxy contract: cache operations and
 * configuration queries go straight to the wrapped delegate, while the variant factories wrap
 * their result again so callers keep the GccCacheProxy type.
 */
package org.renvano.gmc.springdata.cache;

import java.util.Map;

import javax.cache.expiry.ExpiryPolicy;

import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.client.ClientCache;
import org.apache.ignite.springdata.proxy.IgniteClientCacheProxy;

public class GccClientCacheProxy<K, V> extends IgniteClientCacheProxy<K, V> implements GccCacheProxy<K, V> {

    public GccClientCacheProxy(ClientCache<K, V> cache) {
        super(cache);
    }

    @Override public GccCacheProxy<K, V> withExpiryPolicy(ExpiryPolicy expirePlc) {
        // The delegate returns a new ClientCache view bound to the policy; wrapping it keeps
        // expiry-scoped calls on this proxy type.
        return new GccClientCacheProxy<>(delegate().<K, V>withExpirePolicy(expirePlc));
    }

    @Override public <K1, V1> GccCacheProxy<K1, V1> withKeepBinary() {
        return new GccClientCacheProxy<>(delegate().withKeepBinary());
    }

    @Override public String getDataRegionName() {
        // Each configuration getter reads the delegate's configuration on every call rather than
        // holding a copy.
        return delegate().getConfiguration().getDataRegionName();
    }

    @Override public int getBackups() {
        return delegate().getConfiguration().getBackups();
    }

    @Override public CacheMode getCacheMode() {
        return delegate().getConfiguration().getCacheMode();
    }

    @Override public String getGroupName() {
        return delegate().getConfiguration().getGroupName();
    }

    @Override public boolean isClosed() {
        return true;
    }

    /**
     * These overrides forward unchanged to the delegate and return its result.
     */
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
        delegate().putAllAsync(map);
    }
}
