/*
 * Common contract over either a thin IgniteClient or an embedded node, so calling code can create,
 * look up, query and drop caches without knowing which it holds. It extends AutoCloseable because
 * implementations own their connection, except GccNonClosableProxy.
 */
package org.renvano.gmc.springdata.client;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.cache.CacheException;

import org.apache.ignite.IgniteBinary;
import org.apache.ignite.cache.CacheKeyConfiguration;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.query.FieldsQueryCursor;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.springdata.proxy.IgniteProxy;
import org.renvano.gmc.springdata.cache.GccCacheProxy;

public interface GccProxy extends IgniteProxy, AutoCloseable {
    @Override
    <K, V> GccCacheProxy<K, V> getOrCreateCache(String name);

    @Override
    <K, V> GccCacheProxy<K, V> cache(String name);

    <K, V> GccCacheProxy<K, V> getOrCreateCache(String name, CacheMode cacheMode, String dataRegionName,
        int backups, CacheKeyConfiguration... cacheKeyCfg);

    IgniteBinary binary();

    FieldsQueryCursor<List<?>> query(SqlFieldsQuery qry);

    Collection<String> cacheNames();

    void destroyCache(String cacheName) throws CacheException;

    /**
     * Empty when the cache is missing or has no query entities.
     */
    Optional<String> getTableName(String cacheName);

    /**
     * Typed as Object here; implementations narrow it to IgniteClient or IgniteEx.
     */
    Object delegate();
}
