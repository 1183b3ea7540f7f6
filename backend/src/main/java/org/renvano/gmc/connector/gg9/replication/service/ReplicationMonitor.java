/*
 * Collects the data center replications of a connected cluster and pushes them over WebSocket to a
 * STOMP destination built from the connection id. getState reads the list through the cluster's
 * DCR API and processState sends it; both override Monitor hooks.
 */
package org.renvano.gmc.connector.gg9.replication.service;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.renvano.gmc.api.client.connector.gg9.message.dcr.ReplicationDetails;
import org.renvano.gmc.connector.client.rest.Ignite3Client;
import org.renvano.gmc.connector.client.util.StompDestinationsUtils;
import org.renvano.gmc.connector.client.ws.ControlCenterWsClient;
import org.renvano.gmc.connector.gg9.replication.mapper.ReplicationConnectorMapper;
import org.renvano.gmc.connector.monitor.Monitor;
import org.renvano.gmc.connector.monitor.MonitoringStatus;
import org.renvano.gmc.dto.cluster.ClusterEdition;
import org.renvano.internal.license.LicenseFeature;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/** Replication monitor. */
@AllArgsConstructor
@Component("replicationsMonitor")
public class ReplicationMonitor extends Monitor<List<ReplicationDetails>> {
    /**
     * Outgoing channel that processState uses to deliver the replication list.
     */
    private final ControlCenterWsClient wsClient;

    /** {@inheritDoc} */
    @Override
    public Mono<List<ReplicationDetails>> getState(Ignite3Client client, MonitoringStatus status) {
        // Replications are fetched only when the edition is not Apache Ignite 3 and the license
        // does not mark data center replication as unavailable. For example, an Apache Ignite 3
        // cluster always takes the empty path.
        if (ClusterEdition.APACHE_IGNITE_3 != status.getEdition()
            && !status.isFeatureUnavailable(LicenseFeature.DATA_CENTER_REPLICATION)) {

            return client.getDcrApi()
                .listReplications()
                .map(ReplicationConnectorMapper::toReplicationDetails)
                .collectList();
        }

        // An empty Mono emits no list at all, unlike a cluster with no replications, for which
        // collectList yields an empty list.
        return Mono.empty();
    }

    /** {@inheritDoc} */
    @Override
    protected void processState(UUID connectionId, List<ReplicationDetails> state) {
        wsClient.send(StompDestinationsUtils.buildClusterReplicationsDest(connectionId), state);
    }

    /** {@inheritDoc} */
    @Override
    protected String monitorName() {
        // Same string as the bean name given in @Component.
        return "replicationsMonitor";
    }
}
