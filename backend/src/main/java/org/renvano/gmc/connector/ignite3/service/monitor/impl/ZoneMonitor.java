/*
 * Reads the cluster's distribution zones with a SQL query over the Ignite thin client and sends
 * the resulting list to a per-connection STOMP destination. The query runs on a dedicated blocking
 * scheduler, and the thin client is acquired for each poll and released afterwards.
 */
package org.renvano.gmc.connector.ignite3.service.monitor.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.apache.ignite3.sql.ResultSet;
import org.renvano.gmc.connector.ignite3.client.Ignite3Client;
import org.renvano.gmc.connector.ignite3.service.monitor.Monitor;
import org.renvano.gmc.connector.ignite3.service.monitor.MonitoringStatus;
import org.renvano.gmc.connector.ignite3.transport.ControlCenterWsClient;
import org.renvano.gmc.connector.ignite3.utils.ErrorUtils;
import org.renvano.gmc.connector.ignite3.utils.MapperUtils;
import org.renvano.gmc.connector.ignite3.utils.StompDestinationsUtils;
import org.renvano.gmc.dto.gg9.table.Zone;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

@Component("zoneMonitor")
@AllArgsConstructor
public class ZoneMonitor extends Monitor<List<Zone>> {

    /**
     * Selects the zone columns that MapperUtils.ZONES_MAPPER turns into Zone objects. The text is
     * passed through toInternalQuery before use.
     */
    public static final String SELECT_ZONES = MapperUtils.toInternalQuery("" +
            "SELECT name, partitions, replicas, " +
            "data_nodes_auto_adjust_scale_up, data_nodes_auto_adjust_scale_down, " +
            "data_nodes_filter, is_default_zone " +
            "FROM system.zones");

    private final ControlCenterWsClient wsClient;

    @Qualifier("connectorBlockingScheduler")
    private final Scheduler blockingScheduler;

    @Override
    protected Mono<List<Zone>> getState(Ignite3Client client, MonitoringStatus status) {
        // usingWhen closes the thin client after the query completes, fails or is cancelled, and
        // the close also runs on the blocking scheduler.
        return Mono.usingWhen(client.getThinClient(),
                igniteClient -> Mono.fromCallable(() -> {
                    final ArrayList<Zone> zones = new ArrayList<>();

                    // The null transaction argument runs the query without an explicit
                    // transaction. Try-with-resources closes the result set even if reading it
                    // fails.
                    try (ResultSet<Zone> rs = igniteClient.sql().execute(null,
                            MapperUtils.ZONES_MAPPER,
                            SELECT_ZONES)) {

                        // All rows are copied into the list before the client is released, so
                        // nothing downstream reads from the closed cursor.
                        rs.forEachRemaining(zones::add);
                    }

                    return zones;
                }).subscribeOn(blockingScheduler),
                igniteClient -> Mono.fromRunnable(() -> ErrorUtils.closeQuietly(igniteClient)).subscribeOn(blockingScheduler));
    }

    /** {@inheritDoc} */
    @Override
    protected void processState(UUID connectionId, List<Zone> state) {
        wsClient.send(StompDestinationsUtils.buildClusterZonesDest(connectionId), state);
    }

    /** {@inheritDoc} */
    @Override protected String monitorName() {
        return "zoneMonitor";
    }

}
