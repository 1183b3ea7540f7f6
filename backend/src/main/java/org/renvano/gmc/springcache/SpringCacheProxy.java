/*
 * Adapts a GccCacheProxy to Spring's cache abstraction, sending lookups, writes, evictions and
 * clears straight to the proxy while the superclass converts values to and from their stored form.
 * The loader-based get uses getAndPutIfAbsent so that, when another caller stored a value first,
 * that stored value is returned instead of the freshly loaded one.
 */
package org.renvano.gmc.springcache;

import java.util.concurrent.Callable;

import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.springframework.cache.support.AbstractValueAdaptingCache;

/**
 * Spring {@link org.springframework.cache.Cache} backed by an Ignite cache proxy.
 */
public class SpringCacheProxy extends AbstractValueAdaptingCache {
    /** Ignite cache. */
    private final GccCacheProxy<Object, Object> cache;

    /**
     * @param cache Ignite cache.
     */
    public SpringCacheProxy(GccCacheProxy<Object, Object> cache) {
        // Passing true allows null values, which toStoreValue turns into a marker so they can be
        // cached too.
        super(true);

        this.cache = cache;
    }

    /** {@inheritDoc} */
    @Override public String getName() {
        return cache.getName();
    }

    /** {@inheritDoc} */
    @Override public Object getNativeCache() {
        return cache;
    }

    /** {@inheritDoc} */
    @Override protected Object lookup(Object key) {
        return cache.get(key);
    }

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    @Override public <T> T get(Object key, Callable<T> valLoader) {
        Object val = cache.get(key);

        if (val == null) {
            try {
                val = toStoreValue(valLoader.call());
            }
            catch (Exception e) {
                // Spring's contract wants loader failures wrapped together with the key rather
                // than rethrown raw.
                throw new ValueRetrievalException(key, valLoader, e);
            }

            // A non-null previous value means another caller won the race, so its value replaces
            // ours.
            Object prev = cache.getAndPutIfAbsent(key, val);

            if (prev != null)
                val = prev;
        }

        return (T)fromStoreValue(val);
    }

    /** {@inheritDoc} */
    @Override public void put(Object key, Object val) {
        cache.put(key, toStoreValue(val));
    }

    /** {@inheritDoc} */
    @Override public ValueWrapper putIfAbsent(Object key, Object val) {
        return toValueWrapper(cache.getAndPutIfAbsent(key, toStoreValue(val)));
    }

    /** {@inheritDoc} */
    @Override public void evict(Object key) {
        cache.remove(key);
    }

    /** {@inheritDoc} */
    @Override public void clear() {
        cache.removeAll();
    }
}
