/*
 * Polls a cluster's zones with a version-specific SQL system-view query and pushes the list to the
 * control center over a WebSocket. getState takes the query and row mapper from the strategy for
 * the cluster version. It runs them on a thin client on the blocking scheduler and closes the
 * client afterwards. processState sends each result to a destination built from the connection id.
 */
package org.renvano.gmc.connector.ignite3.table.service;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.connector.client.rest.Ignite3Client;
import org.renvano.gmc.connector.client.util.ErrorUtils;
import org.renvano.gmc.connector.client.util.StompDestinationsUtils;
import org.renvano.gmc.connector.client.ws.ControlCenterWsClient;
import org.renvano.gmc.connector.compatibility.CompatibilityStrategyProvider;
import org.renvano.gmc.connector.monitor.Monitor;
import org.renvano.gmc.connector.monitor.MonitoringStatus;
import org.renvano.gmc.dto.gg9.table.Zone;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@Component("zoneMonitor")
@RequiredArgsConstructor
public class ZoneMonitor extends Monitor<List<Zone>> {

    private final CompatibilityStrategyProvider strategyProvider;
    private final ControlCenterWsClient wsClient;

    /**
     * Both the query and the client close block, so they are subscribed on this scheduler.
     */
    @Qualifier("connectorBlockingScheduler")
    private final Scheduler blockingScheduler;

    /**
     * If no strategy is emitted for the version, the result is empty; usingWhen runs the same
     * close step on completion, error or cancellation.
     */
    @Override
    public Mono<List<Zone>> getState(Ignite3Client client, MonitoringStatus status) {

        return strategyProvider
                .getSystemViewStrategy(status.getVersion())
                .flatMap(strategy -> Mono.usingWhen(
                        client.getThinClient(),
                            thinClient ->  Mono.fromCallable(() -> {
                                        var zones = new ArrayList<Zone>();
                                        // Runs with no transaction and no arguments. Every row is
                                        // mapped and collected, and try-with-resources closes the
                                        // result set before the list is returned.
                                        try (var rs =
                                                     thinClient
                                                             .sql()
                                                             .execute(
                                                                     null,
                                                                     strategy.getZonesMapper(),
                                                                     strategy.getZonesQuery(),
                                                                     new Object[] {})) {
                                            rs.forEachRemaining(zones::add);
                                        }
                                        return zones;
                                    })
                                    .subscribeOn(blockingScheduler)
                        , igniteClient -> Mono
                                .fromRunnable(() -> ErrorUtils.closeQuietly(igniteClient))
                                .subscribeOn(blockingScheduler))
                );
    }

    @Override
    protected void processState(UUID connectionId, List<Zone> state) {
        // Sends the full zone list for each poll to this connection's zones destination.
        wsClient.send(StompDestinationsUtils.buildClusterZonesDest(connectionId), state);
    }

    @Override
    protected String monitorName() {
        return "zoneMonitor";
    }
}
