/*
 * Collects data center replication details from a cluster and sends them to a destination built
 * from the connection id. getState calls the DCR API only when the cluster edition is not Apache
 * Ignite 3 and the status does not mark the replication license feature as unavailable; in every
 * other case it returns an empty Mono, so no list is produced.
 */
package org.renvano.gmc.connector.ignite3.service.monitor.impl;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.api.client.connector.gg9.message.dcr.ReplicationDetails;
import org.renvano.gmc.connector.gg9.mapper.ReplicationConnectorMapper;
import org.renvano.gmc.connector.ignite3.client.Ignite3Client;
import org.renvano.gmc.connector.ignite3.service.monitor.Monitor;
import org.renvano.gmc.connector.ignite3.service.monitor.MonitoringStatus;
import org.renvano.gmc.connector.ignite3.transport.ControlCenterWsClient;
import org.renvano.gmc.connector.ignite3.utils.StompDestinationsUtils;
import org.renvano.gmc.dto.cluster.ClusterEdition;
import org.renvano.internal.license.LicenseFeature;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component("replicationsMonitor")
@RequiredArgsConstructor
public class ReplicationMonitor extends Monitor<List<ReplicationDetails>> {

    private final ControlCenterWsClient wsClient;

    @Override
    protected Mono<List<ReplicationDetails>> getState(Ignite3Client client, MonitoringStatus status) {
        // Both checks must pass. An Apache Ignite 3 edition skips the call even when the feature
        // is available, and any other edition skips it when the feature is flagged unavailable.
        if (ClusterEdition.APACHE_IGNITE_3 != status.getEdition() && !status.isFeatureUnavailable(LicenseFeature.DATA_CENTER_REPLICATION)) {
            // Each replication from the API is mapped to a ReplicationDetails and gathered into
            // one list, which is empty when none are listed.
            return client.getDcrApi().listReplications()
                    .map(ReplicationConnectorMapper::toReplicationDetails)
                    .collectList();
        }
        return Mono.empty();
    }

    @Override
    protected void processState(
            UUID connectionId,
            List<ReplicationDetails> state
    ) {
        wsClient.send(StompDestinationsUtils.buildClusterReplicationsDest(connectionId), state);
    }

    @Override
    protected String monitorName() {
        return "replicationsMonitor";
    }

}
