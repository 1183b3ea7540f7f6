/*
 * Holds the current GccCacheProxy in a volatile field and swaps it out whenever it reports closed.
 * Each forwarding method checks isClosed first. If the proxy is closed, it gets a replacement from
 * the synchronized getOrCreateCacheProxy, which goes through GccCacheProxyFactory, stores it and
 * only then forwards the call. The first operation after a restart therefore also pays for
 * resolving the cache again.
 */
package org.renvano.gmc.springdata.cache;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.cache.Cache;
import javax.cache.expiry.ExpiryPolicy;

import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CachePeekMode;
import org.apache.ignite.cache.query.Query;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.client.ClientException;
import org.apache.ignite.springdata.proxy.IgniteCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.jetbrains.annotations.NotNull;

/**
 * GccCacheProxy that allows to continue working with a cache in case of the NODE restart. It does it by recreation of
 * a cache on every proxy call if a current instance is closed.
 */
@Slf4j
public class GccRecreateCacheProxy<K, V> implements GccCacheProxy<K, V> {

    protected final GccProxy ignite;

    /**
     * Kept so the cache can be resolved again by the same name after it closes.
     */
    protected final String cacheName;

    protected final GccCacheProxyFactory cacheProxyFactory;

    /**
     * Volatile so a replacement stored by one thread is seen by the others; the usual path reads
     * it without locking.
     */
    protected volatile GccCacheProxy<K, V> cacheProxy;

    public GccRecreateCacheProxy(GccProxy ignite, String cacheName, GccCacheProxyFactory cacheProxyFactory) {
        this.ignite = ignite;

        this.cacheName = cacheName;

        this.cacheProxyFactory = cacheProxyFactory;

        // Resolved eagerly, so the cache is found or created when this object is built rather than
        // on first use.
        cacheProxy = cacheProxyFactory.getOrCreateCache(ignite, cacheName);
    }

    /**
     * Synchronized so threads that find the proxy closed at the same time take turns here. The
     * re-check lets a later thread return a proxy an earlier one already stored. This method does
     * not assign the field; each caller stores the result.
     */
    protected synchronized GccCacheProxy<K, V> getOrCreateCacheProxy() {
        if (!cacheProxy.isClosed())
            return cacheProxy; //It's already re-created by another thread

        // Resolves with the configuration registered for cacheName, so its expiry policies apply
        // again, but projections that callers derived earlier are not rebuilt.
        return cacheProxyFactory.getOrCreateCache(ignite, cacheName);
    }

    /**
     * Same pattern as every method below: check, replace if closed, then forward. A call that
     * fails because the node stops during it is not retried here.
     */
    @Override public V get(K key) throws ClientException {
        if (cacheProxy.isClosed())
            cacheProxy = getOrCreateCacheProxy();

        return cacheProxy.get(key);
    }

    @Override public void put(K key, V val) throws ClientException {
        if (cacheProxy.isClosed())
            cacheProxy = getOrCreateCacheProxy();

        cacheProxy.put(key, val);
    }

    @Override public int size(CachePeekMode... peekModes) throws ClientException {
        if (cacheProxy.isClosed())
            cacheProxy = getOrCreateCacheProxy();

        return cacheProxy.size(peekModes);
    }

    @Override public Map<K, V> getAll(Set<? extends K> keys) throws ClientException {
        if (cacheProxy.isClosed())
            cacheProxy = getOrCreateCacheProxy();

        return cacheProxy.getAll(keys);
    }

    @Override public void putAll(Map<? extends K, ? extends V> map) throws ClientException {
        if (cacheProxy.isClosed())
            cacheProxy = getOrCreateCacheProxy();

        cacheProxy.putAll(map);
    }

    @Override public boolean remove(K key) throws ClientException {
        if (cacheProxy.isClosed())
            cacheProxy = getOrCreateCacheProxy();

        return cacheProxy.remove(key);
    }

    @Override public void removeAll(Set<? extends K> keys) throws ClientException {
        if (cacheProxy.isClosed())
            cacheProxy = getOrCreateCacheProxy();

        cacheProxy.removeAll(keys);
    }

    @Override public void clear() throws ClientException {
        if (cacheProxy.isClosed())
            cacheProxy = getOrCreateCacheProxy();

        cacheProxy.clear();
    }

    /**
     * The cursor stays bound to the proxy that created it and does not move to a later
     * replacement.
     */
    @Override public <R> QueryCursor<R> query(Query<R> qry) {
        if (cacheProxy.isClosed())
            cacheProxy = getOrCreateCacheProxy();

        return cacheProxy.query(qry);
    }

    @Override public boolean containsKey(K key) {
        if (cacheProxy.isClosed())
            cacheProxy = getOrCreateCacheProxy();

        return cacheProxy.containsKey(key);
    }

    /**
     * Like query, the iterator belongs to the current instance and is not recovered if that
     * instance closes.
     */
    @NotNull @Override public Iterator<Cache.Entry<K, V>> iterator() {
        if (cacheProxy.isClosed())
            cacheProxy = getOrCreateCacheProxy();

        return cacheProxy.iterator();
    }

    @Override public V getAndPutIfAbsent(K key, V val) {
        if (cacheProxy.isClosed())
            cacheProxy = getOrCreateCacheProxy();

        return cacheProxy.getAndPutIfAbsent(key, val);
    }

    @Override public void removeAll() {
        if (cacheProxy.isClosed())
            cacheProxy = getOrCreateCacheProxy();

        cacheProxy.removeAll();
    }

    @Override public String getName() {
        if (cacheProxy.isClosed())
            cacheProxy = getOrCreateCacheProxy();

        return cacheProxy.getName();
    }

    @Override public V getAndRemove(K key) {
        if (cacheProxy.isClosed())
            cacheProxy = getOrCreateCacheProxy();

        return cacheProxy.getAndRemove(key);
    }

    @Override public V getAndPut(K key, V val) {
        if (cacheProxy.isClosed())
            cacheProxy = getOrCreateCacheProxy();

        return cacheProxy.getAndPut(key, val);
    }

    @Override public boolean replace(K key, V oldVal, V newVal) {
        if (cacheProxy.isClosed())
            cacheProxy = getOrCreateCacheProxy();

        return cacheProxy.replace(key, oldVal, newVal);
    }

    @Override public void putAllAsync(Map<? extends K, ? extends V> map) {
        if (cacheProxy.isClosed())
            cacheProxy = getOrCreateCacheProxy();

        cacheProxy.putAllAsync(map);
    }

    @Override public String getDataRegionName() {
        if (cacheProxy.isClosed())
            cacheProxy = getOrCreateCacheProxy();

        return cacheProxy.getDataRegionName();
    }

    @Override public int getBackups() {
        if (cacheProxy.isClosed())
            cacheProxy = getOrCreateCacheProxy();

        return cacheProxy.getBackups();
    }

    @Override public CacheMode getCacheMode() {
        if (cacheProxy.isClosed())
            cacheProxy = getOrCreateCacheProxy();

        return cacheProxy.getCacheMode();
    }

    @Override public String getGroupName() {
        if (cacheProxy.isClosed())
            cacheProxy = getOrCreateCacheProxy();

        return cacheProxy.getGroupName();
    }

    /**
     * The projection comes from the current proxy and is returned unwrapped, so it does not
     * recreate itself after a later restart.
     */
    @Override public <K1, V1> GccCacheProxy<K1, V1> withKeepBinary() {
        if (cacheProxy.isClosed())
            cacheProxy = getOrCreateCacheProxy();

        return cacheProxy.withKeepBinary();
    }

    /**
     * As with withKeepBinary, the returned proxy lacks the recreate behaviour of this class.
     */
    @Override public GccCacheProxy<K, V> withExpiryPolicy(ExpiryPolicy expirePlc) {
        if (cacheProxy.isClosed())
            cacheProxy = getOrCreateCacheProxy();

        return cacheProxy.withExpiryPolicy(expirePlc);
    }

    @Override public IgniteCacheProxy<K, V> withSkipStore() {
        if (cacheProxy.isClosed())
            cacheProxy = getOrCreateCacheProxy();

        return cacheProxy.withSkipStore();
    }

    /**
     * Exposes the underlying object of the current proxy; a reference kept by the caller is not
     * refreshed after replacement.
     */
    @Override public Object delegate() {
        if (cacheProxy.isClosed())
            cacheProxy = getOrCreateCacheProxy();

        return cacheProxy.delegate();
    }

    /**
     * Reports the current proxy's state without triggering a replacement, so it keeps returning
     * true until another method here swaps the proxy.
     */
    @Override public boolean isClosed() {
        return cacheProxy.isClosed();
    }
}
