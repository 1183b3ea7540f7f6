/*
 * Describes the access point to one Ignite 3 cluster: reactive REST API objects grouped by area, a
 * thin client delivered through a Mono so that building it can be deferred and can fail as an
 * error signal, and the connection settings these were made from.
 */
package org.renvano.gmc.connector.ignite3.client;

import java.net.URL;

import org.apache.ignite.rest.client.api.AuthenticationApi;
import org.apache.ignite.rest.client.api.ClusterConfigurationApi;
import org.apache.ignite.rest.client.api.ClusterManagementApi;
import org.apache.ignite.rest.client.api.DcrApi;
import org.apache.ignite.rest.client.api.DeploymentApi;
import org.apache.ignite.rest.client.api.NodeConfigurationApi;
import org.apache.ignite.rest.client.api.NodeManagementApi;
import org.apache.ignite.rest.client.api.NodeMetricApi;
import org.apache.ignite.rest.client.api.RecoveryApi;
import org.apache.ignite.rest.client.api.RoleAssignmentsApi;
import org.apache.ignite.rest.client.api.SnapshotManagementApi;
import org.apache.ignite.rest.client.api.TopologyApi;
import org.apache.ignite.rest.client.api.UserManagementApi;
import org.apache.ignite3.client.IgniteClient;
import org.apache.ignite3.client.IgniteClientAuthenticator;
import org.springframework.http.MediaType;

import reactor.core.publisher.Mono;

public interface Ignite3Client {
    /**
     * Non-standard spelling of the problem-details media type; Ignite3ClientImpl registers it with
     * its JSON codecs next to application/problem+json so that error bodies labelled either way
     * are handled.
     */
    public static final MediaType APPLICATION_JSON_PROBLEM = MediaType.parseMediaType("application/json+problem");
    Mono<IgniteClient> getThinClient();

    ClusterManagementApi getManagementApi();

    TopologyApi getTopologyApi();

    AuthenticationApi getAuthenticationApi();

    ClusterConfigurationApi getClusterConfigurationApi();

    NodeManagementApi getNodeManagementApi();

    NodeConfigurationApi getNodeConfigurationApi();

    SnapshotManagementApi getSnapshotManagementApi();

    NodeMetricApi getMetricApi();

    UserManagementApi getUserManagementApi();

    RoleAssignmentsApi getRoleAssignmentsApi();

    RecoveryApi getRecoverApi();

    DeploymentApi getDeploymentApi();

    DcrApi getDcrApi();

    URL getConnectionUri();

    /**
     * In Ignite3ClientImpl, null means no addresses were configured, and the thin client address
     * is then derived from the node's client connector settings.
     */
    String[] getClientAddresses();

    boolean isClientTlsEnabled();

    IgniteClientAuthenticator getClientAuthenticator();
}
