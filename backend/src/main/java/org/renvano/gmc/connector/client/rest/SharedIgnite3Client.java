/*
 * Wraps another Ignite3Client so that one thin-client connection is shared, while every REST API
 * accessor and connection setting passes straight through to the delegate. The first getThinClient
 * call builds a cached Mono from the delegate under double-checked locking, so all later
 * subscribers reuse the same IgniteClient, each wrapped in a fresh SharedThinClient. closeAsync
 * detaches that cached Mono and closes the client it emits. After that, the next getThinClient
 * builds a new connection.
 */
package org.renvano.gmc.connector.client.rest;

import java.net.URL;

import org.apache.ignite.rest.client.api.AuthenticationApi;
import org.apache.ignite.rest.client.api.ClusterConfigurationApi;
import org.apache.ignite.rest.client.api.ClusterManagementApi;
import org.apache.ignite.rest.client.api.ComputeApi;
import org.apache.ignite.rest.client.api.DcrApi;
import org.apache.ignite.rest.client.api.DeploymentApi;
import org.apache.ignite.rest.client.api.LicenseManagementApi;
import org.apache.ignite.rest.client.api.NodeConfigurationApi;
import org.apache.ignite.rest.client.api.NodeManagementApi;
import org.apache.ignite.rest.client.api.NodeMetricApi;
import org.apache.ignite.rest.client.api.RecoveryApi;
import org.apache.ignite.rest.client.api.RoleAssignmentsApi;
import org.apache.ignite.rest.client.api.SnapshotManagementApi;
import org.apache.ignite.rest.client.api.TopologyApi;
import org.apache.ignite.rest.client.api.TransactionsApi;
import org.apache.ignite.rest.client.api.UserManagementApi;
import org.apache.ignite3.client.IgniteClient;
import org.apache.ignite3.client.IgniteClientAuthenticator;
import org.renvano.gmc.connector.client.thin.SharedThinClient;
import org.renvano.gmc.connector.client.util.AsyncCloseable;
import org.renvano.gmc.connector.client.util.ErrorUtils;

import reactor.core.publisher.Mono;

public class SharedIgnite3Client implements Ignite3Client, AsyncCloseable {
    private final Ignite3Client delegate;
    /**
     * Volatile is needed for the double-checked locking in getThinClient and closeAsync. Null
     * means no connection has been requested yet, or it was released by closeAsync.
     */
    private volatile Mono<IgniteClient> thinClient;

    public SharedIgnite3Client(Ignite3Client delegate) {
        this.delegate = delegate;
    }

    @Override
    public Mono<IgniteClient> getThinClient() {
        // The outer check skips the lock once the Mono exists. The inner check stops two racing
        // threads from each creating a connection.
        if (thinClient == null) {
            synchronized (this) {
                if (thinClient == null) {
                    // cache() subscribes to the delegate only once and replays the same
                    // IgniteClient to later subscribers. Because it replays errors too, a failed
                    // connect keeps failing until closeAsync clears the field.
                    thinClient = delegate.getThinClient().cache();
                }
            }
        }

        // map runs for each emission, so each subscriber gets its own SharedThinClient around the
        // one shared IgniteClient.
        return thinClient.map(SharedThinClient::new);
    }

    /**
     * The remaining methods forward to the delegate unchanged; only the thin client is shared by
     * this class.
     */
    @Override
    public ClusterManagementApi getManagementApi() {
        return delegate.getManagementApi();
    }

    @Override
    public TopologyApi getTopologyApi() {
        return delegate.getTopologyApi();
    }

    @Override
    public AuthenticationApi getAuthenticationApi() {
        return delegate.getAuthenticationApi();
    }

    @Override
    public ClusterConfigurationApi getClusterConfigurationApi() {
        return delegate.getClusterConfigurationApi();
    }

    @Override
    public NodeManagementApi getNodeManagementApi() {
        return delegate.getNodeManagementApi();
    }

    @Override
    public NodeConfigurationApi getNodeConfigurationApi() {
        return delegate.getNodeConfigurationApi();
    }

    @Override
    public SnapshotManagementApi getSnapshotManagementApi() {
        return delegate.getSnapshotManagementApi();
    }

    @Override
    public NodeMetricApi getMetricApi() {
        return delegate.getMetricApi();
    }

    @Override
    public UserManagementApi getUserManagementApi() {
        return delegate.getUserManagementApi();
    }

    @Override
    public RoleAssignmentsApi getRoleAssignmentsApi() {
        return delegate.getRoleAssignmentsApi();
    }

    @Override
    public RecoveryApi getRecoverApi() {
        return delegate.getRecoverApi();
    }

    @Override
    public DeploymentApi getDeploymentApi() {
        return delegate.getDeploymentApi();
    }

    @Override
    public DcrApi getDcrApi() {
        return delegate.getDcrApi();
    }

    @Override
    public LicenseManagementApi getLicenseApi() {
        return delegate.getLicenseApi();
    }

    @Override
    public TransactionsApi getTransactionApi() {
        return delegate.getTransactionApi();
    }

    @Override
    public ComputeApi getComputeApi() {
        return delegate.getComputeApi();
    }

    @Override
    public URL getConnectionUri() {
        return delegate.getConnectionUri();
    }

    @Override
    public String[] getClientAddresses() {
        return delegate.getClientAddresses();
    }

    @Override
    public boolean isClientTlsEnabled() {
        return delegate.isClientTlsEnabled();
    }

    @Override
    public IgniteClientAuthenticator getClientAuthenticator() {
        return delegate.getClientAuthenticator();
    }

    @Override
    public Mono<Void> closeAsync() {
        // The field is cleared under the lock before the returned Mono runs, so a getThinClient
        // call arriving meanwhile starts a new connection instead of reusing the one being closed.
        if (thinClient != null) {
            synchronized (this) {
                if (thinClient != null) {
                    Mono<IgniteClient> thinClient0 = thinClient;
                    thinClient = null;
                    // Closing happens only when the result is subscribed. If the cached Mono was
                    // never subscribed, this first connects and then closes the client. A cached
                    // connection error reaches the caller through then().
                    return thinClient0.doOnNext(ErrorUtils::closeQuietly).then();
                }
            }
        }

        // No connection was ever requested, so there is nothing to release and the Mono just
        // completes.
        return Mono.empty().then();
    }
}
