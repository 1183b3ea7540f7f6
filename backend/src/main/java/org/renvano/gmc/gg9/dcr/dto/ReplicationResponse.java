package org.renvano.gmc.gg9.dcr.dto;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.apache.ignite.rest.client.model.ReplicationStatus;
import org.renvano.gmc.annotation.EnumValidator;
import org.renvano.gmc.api.client.connector.gg9.message.dcr.ReplicationDetails;

/**
 *  Generic DCR replication response.
 */
@Value
@NonFinal
@Builder
public class ReplicationResponse {
    /** Replication id. */
    UUID id;

    /** Target cluster id. */
    UUID targetClusterId;

    /** Target cluster name. */
    String targetClusterName;

    /** Replication name. */
    String name;

    /** Source cluster details.*/
    ReplicationSourceClusterResponse sourceCluster;

    /** List of replication nodes.*/
    Collection<ReplicationNodesResponse> replicationNodes;

    /** Replication status. */
    @EnumValidator(enumClazz = ReplicationStatus.class)
    String status;

    /** Full state transfer progress. */
    int fstProgress;

    /** List of replication tables. */
    @NotNull List<ReplicationDetails.ReplicationTableDetails> tables;

    /** Replication error details. */
    @Nullable ReplicationDetails.ReplicationErrorDetails error;

    /** Source cluster details.*/
    @Value
    @NonFinal
    @Builder
    public static class ReplicationSourceClusterResponse {
        /** Source cluster id. */
        @Nullable UUID clusterId;

        /** Source cluster name. */
        String name;

        /** Source cluster connection details. */
        ReplicationConnectionResponse connection;
    }

    /** Source cluster connection details. */
    @Value
    @NonFinal
    @Builder
    public static class ReplicationConnectionResponse {
        Collection<SourceClusterAddressesResponse> addresses;

        /** Authentication configuration. */
        @Nullable AuthenticationConfigurationResponse authConfig;

        /** SSL configuration details. */
        @Nullable SecurityConfigurationResponse sslConfig;
    }

    /** Source cluster addresses. */
    @Value
    @NonFinal
    @Builder
    public static class SourceClusterAddressesResponse {
        String address;
    }

    /** Authentication configuration. */
    @Value
    @NonFinal
    @Builder
    public static class AuthenticationConfigurationResponse {
        /** Username. */
        @Nullable
        String username;
    }

    /** Security configuration. */
    @Value
    @NonFinal
    @Builder
    public static class SecurityConfigurationResponse {
        /** The list of cipher suites for SSL context. */
        @Nullable
        List<String> ciphers;
        /** Key store path. */
        @Nullable
        String keyStorePath;

        /** Trust store path. */
        @Nullable
        String trustStorePath;

    }

    /** Replication node.*/
    @Value
    @NonFinal
    @Builder
    public static class ReplicationNodesResponse {
        /** Node name. */
        String name;

        /** Is worker node. */
        boolean workerNode;

        /** Node connection details. */
        ReplicationDetails.ReplicationConnectionDetails connection;
    }
}
