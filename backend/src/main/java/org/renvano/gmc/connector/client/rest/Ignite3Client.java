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
import org.springframework.http.MediaType;

import reactor.core.publisher.Mono;

/**
 * Ignite 3 API client.
 */
public interface Ignite3Client {
    /** */
    @SuppressWarnings("JavaCheckStyle")
    public static final MediaType APPLICATION_JSON_PROBLEM = MediaType.parseMediaType("application/json+problem");

    /**
     * Provides Ignite 3 thin client for the cluster. Client is not cached and configuration could be loaded.
     */
    public Mono<IgniteClient> getThinClient();

    /** */
    public ClusterManagementApi getManagementApi();

    /** */
    public TopologyApi getTopologyApi();

    /** */
    public AuthenticationApi getAuthenticationApi();

    /** */
    public ClusterConfigurationApi getClusterConfigurationApi();

    /** */
    public NodeManagementApi getNodeManagementApi();

    /** */
    public NodeConfigurationApi getNodeConfigurationApi();

    /** */
    public SnapshotManagementApi getSnapshotManagementApi();

    /** */
    public NodeMetricApi getMetricApi();

    /** */
    public UserManagementApi getUserManagementApi();

    /** */
    public RoleAssignmentsApi getRoleAssignmentsApi();

    /** */
    public RecoveryApi getRecoverApi();

    /** */
    public DeploymentApi getDeploymentApi();

    /** */
    public DcrApi getDcrApi();

    /** */
    public LicenseManagementApi getLicenseApi();

    /** */
    public TransactionsApi getTransactionApi();

    /** */
    public ComputeApi getComputeApi();

    /** */
    public URL getConnectionUri();

    /** */
    public String[] getClientAddresses();

    /** */
    public boolean isClientTlsEnabled();

    /** */
    public IgniteClientAuthenticator getClientAuthenticator();
}
