/*
 * Wraps an IgniteClient so one connection can be handed to many users while close() does nothing.
 * Each other interface method is forwarded unchanged to the wrapped client, except caches() and
 * structures(), which throw UnsupportedOperationException on every call. The connection can only
 * be released by closing the client returned by getDelegate() or delegate().
 */
package org.renvano.gmc.connector.client.thin;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.ignite3.cache.manager.IgniteCaches;
import org.apache.ignite3.catalog.IgniteCatalog;
import org.apache.ignite3.client.IgniteClient;
import org.apache.ignite3.client.IgniteClientConfiguration;
import org.apache.ignite3.compute.IgniteCompute;
import org.apache.ignite3.network.ClusterNode;
import org.apache.ignite3.network.IgniteCluster;
import org.apache.ignite3.sql.IgniteSql;
import org.apache.ignite3.table.IgniteTables;
import org.apache.ignite3.tx.IgniteTransactions;
import org.renvano.structure.IgniteStructures;

/**
 * Only used internally to remove ignite-client close() calls
 * @param delegate wrapped client
 */
public record SharedThinClient(IgniteClient delegate) implements IgniteClient {

    @Override
    public IgniteClientConfiguration configuration() {
        return delegate.configuration();
    }

    @Override
    public List<ClusterNode> connections() {
        return delegate.connections();
    }

    /**
     * Intentionally empty, so try-with-resources blocks or callers that close this wrapper leave
     * the shared connection open for other users; closing has to go through the delegate.
     */
    @Override
    public void close() {
        //noop
    }

    @Override
    public String name() {
        return delegate.name();
    }

    @Override
    public IgniteTables tables() {
        return delegate.tables();
    }

    /** GridGain 9 client API: the Apache Ignite 3.1 client has no caches facade. */
    public IgniteCaches caches() {
        // Always throws, so any code path that asks this wrapper for the caches facade fails at
        // the call instead of receiving a null.
        throw new UnsupportedOperationException("Caches API is not supported by Apache Ignite 3 client");
    }

    @Override
    public IgniteTransactions transactions() {
        return delegate.transactions();
    }

    @Override
    public IgniteSql sql() {
        return delegate.sql();
    }

    @Override
    public IgniteCompute compute() {
        return delegate.compute();
    }

    @Override
    public Collection<ClusterNode> clusterNodes() {
        return delegate.clusterNodes();
    }

    @Override
    public CompletableFuture<Collection<ClusterNode>> clusterNodesAsync() {
        return delegate.clusterNodesAsync();
    }

    @Override
    public IgniteCatalog catalog() {
        return delegate.catalog();
    }

    @Override
    public IgniteCluster cluster() {
        return delegate.cluster();
    }

    /** GridGain 9 client API: the Apache Ignite 3.1 client has no data structures facade. */
    public IgniteStructures structures() {
        // Like caches(), this fails on every call, so structures cannot be used through this
        // wrapper.
        throw new UnsupportedOperationException("Structures API is not supported by Apache Ignite 3 client");
    }

    /**
     * Returns the same object as the record accessor delegate(), giving the owner the real client,
     * for example to actually close it.
     */
    public IgniteClient getDelegate() {
        return delegate;
    }
}
