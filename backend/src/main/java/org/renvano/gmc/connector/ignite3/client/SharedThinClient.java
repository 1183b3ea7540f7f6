/*
 * A record view of an IgniteClient that forwards every call to the wrapped client except close,
 * which is a no-op. Code that receives it can close it as usual without ending the connection
 * shared with other users. The real connection is closed by whoever owns the delegate, as
 * SharedIgnite3Client.closeAsync does for the clients it hands out.
 */
package org.renvano.gmc.connector.ignite3.client;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.ignite3.cache.manager.IgniteCaches;
import org.apache.ignite3.catalog.IgniteCatalog;
import org.apache.ignite3.client.IgniteClient;
import org.apache.ignite3.client.IgniteClientConfiguration;
import org.apache.ignite3.compute.IgniteCompute;
import org.apache.ignite3.network.ClusterNode;
import org.apache.ignite3.sql.IgniteSql;
import org.apache.ignite3.table.IgniteTables;
import org.apache.ignite3.tx.IgniteTransactions;

/**
 * Shared Ignite client implementation for usage from different scenario.
 */
record SharedThinClient(IgniteClient delegate) implements IgniteClient {
    @Override
    public IgniteClientConfiguration configuration() {
        return delegate.configuration();
    }

    @Override
    public List<ClusterNode> connections() {
        return delegate.connections();
    }

    /**
     * Empty so that closing this view leaves the delegate open for its other users.
     */
    @Override public void close() {
        // do nothing.
    }

    @Override
    public String name() {
        return delegate.name();
    }

    @Override
    public IgniteTables tables() {
        return delegate.tables();
    }

    @Override
    public IgniteCaches caches() {
        return delegate.caches();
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

    /**
     * Returns the same client as the record accessor delegate(), giving access to the underlying
     * connection, including its real close.
     */
    public IgniteClient getDelegate() {
        return delegate;
    }
}
