/*
 * Turns a stored Ignite 3 connection into its API response by copying its identifiers and
 * computing an online flag from its last update time, the configured heartbeat liveness timeout
 * and the injected clock.
 */
package org.renvano.gmc.connector.ignite3.mapper;

import java.time.Clock;

import lombok.AllArgsConstructor;

import org.renvano.gmc.api.client.connector.ignite3.message.Ignite3ConnectionResponse;
import org.renvano.gmc.connector.ignite3.config.ClusterMonitoringProperties;
import org.renvano.gmc.connector.ignite3.domain.Ignite3Connection;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class Ignite3ClusterMapper {
    private final ClusterMonitoringProperties clusterMonitoringProps;
    private final Clock clock;

    public Ignite3ConnectionResponse map(Ignite3Connection ignite3Connection) {
        return new Ignite3ConnectionResponse()
            .setConnectionId(ignite3Connection.getId())
            .setClusterName(ignite3Connection.getClusterName())
            .setClusterId(ignite3Connection.getClusterId())
            .setOnline(isClusterOnline(ignite3Connection));
    }

    private boolean isClusterOnline(Ignite3Connection connection) {
        // The boundary is inclusive, so a connection updated at 10000 with a timeout of 5000 is
        // online at 15000 and offline at 15001.
        return connection.getLastConnectionUpdate() + clusterMonitoringProps.getHeartbeatLivenessTimeout() >= clock.millis();
    }
}
