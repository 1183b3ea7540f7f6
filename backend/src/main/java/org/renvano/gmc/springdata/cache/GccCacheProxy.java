/*
 * Extends the Spring Data Ignite cache proxy contract with reads of the cache's data region,
 * backups, mode and group, a closed check, atomic get-and-modify operations and a bulk put that
 * returns nothing. withExpiryPolicy and withKeepBinary return this type, so derived proxies keep
 * these operations.
 */
package org.renvano.gmc.springdata.cache;

import java.util.Map;

import javax.cache.expiry.ExpiryPolicy;

import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.springdata.proxy.IgniteCacheProxy;

public interface GccCacheProxy<K, V> extends IgniteCacheProxy<K, V> {
    /**
     * @return Cache with expiry policy set.
     */
    @Override public GccCacheProxy<K, V> withExpiryPolicy(ExpiryPolicy expirePlc);

    String getDataRegionName();

    int getBackups();

    CacheMode getCacheMode();

    String getGroupName();

    boolean isClosed();

    <K1, V1> GccCacheProxy<K1, V1> withKeepBinary();

    V getAndRemove(K key);

    V getAndPut(K key, V val);

    boolean replace(K key, V oldVal, V newVal);

    void putAllAsync(Map<? extends K, ? extends V> map);
}
