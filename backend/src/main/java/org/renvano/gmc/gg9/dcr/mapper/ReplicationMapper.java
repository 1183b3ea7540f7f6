/*
 * Builds replication objects in two directions: a static conversion turns connector-reported
 * ReplicationDetails plus caller-supplied ids into a Replication entity, and an instance
 * conversion turns a stored Replication into the nested ReplicationResponse sent to clients. The
 * second path needs the injected ClusterService to resolve the target cluster by id and the source
 * cluster by name, so it works only on a Spring-managed instance.
 */
package org.renvano.gmc.gg9.dcr.mapper;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.api.client.connector.gg9.message.dcr.ReplicationDetails;
import org.renvano.gmc.dto.cluster.v2.ClusterInfo;
import org.renvano.gmc.dto.cluster.v2.Ignite3ClusterInfo;
import org.renvano.gmc.gg9.dcr.dto.Replication;
import org.renvano.gmc.gg9.dcr.dto.ReplicationResponse;
import org.renvano.gmc.service.ClusterService;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ReplicationMapper {
    private final ClusterService clusterService;

    /**
     * The id and target cluster id come from the caller because the details carry neither; every
     * other field is copied unchanged.
     */
    public static Replication toReplication(UUID id, UUID targetClusterId, ReplicationDetails rep) {
        return Replication.builder()
            .targetClusterId(targetClusterId)
            .id(id)
            .name(rep.getName())
            .sourceClusterName(rep.getSourceClusterName())
            .connection(rep.getConnection())
            .workerNodeName(rep.getWorkerNodeName())
            .status(rep.getStatus())
            .tables(rep.getTables())
            .error(rep.getError())
            .fstProgress(rep.getFstProgress())
            .build();
    }

    public ReplicationResponse toReplicationResponse(Replication rep) {
        // The target cluster's tag becomes targetClusterName in the response.
        ClusterInfo targetCluster = clusterService.findClusterInfo(rep.getTargetClusterId());
        // The source cluster is looked up by name; when none matches, clusterId stays null while
        // the name is still reported.
        UUID sourceClusterId = clusterService.findClusterInfo(rep.getSourceClusterName()).map(Ignite3ClusterInfo::getClusterId).orElse(null);

        // Auth config is omitted when username is null, and SSL config is omitted only when
        // ciphers, key store path and trust store path are all null; if only trustStorePath is
        // set, all three are still copied and the other two stay null. Each source address gets
        // its own entry, and the node list always holds exactly one entry, the worker node,
        // flagged as such.
        return ReplicationResponse.builder()
            .id(rep.getId())
            .targetClusterId(rep.getTargetClusterId())
            .targetClusterName(targetCluster.getTag())
            .name(rep.getName())
            .sourceCluster(ReplicationResponse.ReplicationSourceClusterResponse.builder()
                .clusterId(sourceClusterId)
                .name(rep.getSourceClusterName())
                .connection(ReplicationResponse.ReplicationConnectionResponse.builder()
                    .addresses(rep.getConnection().getSourceClusterAddresses().stream()
                        .map(address -> ReplicationResponse.SourceClusterAddressesResponse.builder()
                            .address(address)
                            .build())
                        .toList())
                    .authConfig(rep.getConnection().getUsername() == null ? null : ReplicationResponse.AuthenticationConfigurationResponse.builder().username(rep.getConnection().getUsername()).build())
                    .sslConfig(rep.getConnection().getCiphers() == null &&
                        rep.getConnection().getKeyStorePath() == null &&
                        rep.getConnection().getTrustStorePath() == null ? null : ReplicationResponse.SecurityConfigurationResponse.builder()
                        .ciphers(rep.getConnection().getCiphers())
                        .keyStorePath(rep.getConnection().getKeyStorePath())
                        .trustStorePath(rep.getConnection().getTrustStorePath())
                        .build())
                    .build())
                .build())
            .replicationNodes(List.of(ReplicationResponse.ReplicationNodesResponse.builder()
                .name(rep.getWorkerNodeName())
                .workerNode(true)
                .build()))
            .status(rep.getStatus())
            .fstProgress(rep.getFstProgress())
            .tables(rep.getTables())
            .error(rep.getError())
            .build();
    }
}
