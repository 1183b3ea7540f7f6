/*
 * Adapts a thin IgniteClient connection to the GccProxy contract by forwarding each call to the
 * client and wrapping the cache handles it returns in GccClientCacheProxy. Callers therefore get
 * the same cache type whether they are connected as a thin client or as a node. The
 * single-argument getOrCreateCache goes through the shared factory and passes this proxy back to
 * it, while the multi-argument form builds a ClientCacheConfiguration itself.
 */
package org.renvano.gmc.springdata.client;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.cache.CacheException;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang.ArrayUtils;
import org.apache.ignite.IgniteBinary;
import org.apache.ignite.cache.CacheKeyConfiguration;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.QueryEntity;
import org.apache.ignite.cache.query.FieldsQueryCursor;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.client.ClientCache;
import org.apache.ignite.client.ClientCacheConfiguration;
import org.apache.ignite.client.IgniteClient;
import org.renvano.gmc.springdata.cache.GccCacheProxy;
import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.cache.GccClientCacheProxy;

@EqualsAndHashCode
public class GccClientProxy implements GccProxy {
    protected final IgniteClient cli;

    private final GccCacheProxyFactory cacheProxyFactory;

    public GccClientProxy(IgniteClient cli, GccCacheProxyFactory cacheProxyFactory) {
        this.cli = cli;

        this.cacheProxyFactory = cacheProxyFactory;
    }

    @Override
    public <K, V> GccCacheProxy<K, V> getOrCreateCache(String name) {
        return cacheProxyFactory.getOrCreateCache(this, name);
    }

    @Override
    public <K, V> GccCacheProxy<K, V> cache(String name) {
        // The name is checked against cacheNames() first, so a cache that is not listed yields
        // null instead of a wrapped handle.
        if (cli.cacheNames().contains(name))
            return new GccClientCacheProxy<>(cli.cache(name));

        return null;
    }

    @Override public <K, V> GccCacheProxy<K, V> getOrCreateCache(String name, CacheMode cacheMode, String dataRegionName, int backups, CacheKeyConfiguration... cacheKeyCfg) {
        return new GccClientCacheProxy<>(cli.getOrCreateCache(new ClientCacheConfiguration()
            .setName(name)
            .setCacheMode(cacheMode)
            .setDataRegionName(dataRegionName)
            .setBackups(backups)
            .setKeyConfiguration(cacheKeyCfg)));
    }

    @Override
    public IgniteBinary binary() {
        return cli.binary();
    }

    @Override public FieldsQueryCursor<List<?>> query(SqlFieldsQuery qry) {
        return cli.query(qry);
    }

    @Override public void destroyCache(String cacheName) throws CacheException {
        cli.destroyCache(cacheName);
    }

    @Override public Optional<String> getTableName(String cacheName) {
        // Empty when there is no cache handle or when the configuration has no query entities,
        // whether null or an empty array. Only the first entity counts: with entities [A, B], A's
        // table name is returned.
        return Optional.ofNullable(cli.cache(cacheName))
            .map(ClientCache::getConfiguration)
            .map(ClientCacheConfiguration::getQueryEntities)
            .filter(ArrayUtils::isNotEmpty)
            .map(entities -> entities[0])
            .map(QueryEntity::getTableName);
    }

    @Override public Collection<String> cacheNames() {
        return cli.cacheNames();
    }

    @Override public void close() throws Exception {
        // Closes the thin client connection itself, so any other holder of the same client loses
        // it too. Wrap this proxy in GccNonClosableProxy when the client is shared.
        cli.close();
    }

    @Override
    public IgniteClient delegate() {
        return cli;
    }
}
