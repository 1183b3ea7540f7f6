/*
 * Reads the node's metric sets through the client's metric API and turns each into a name plus a
 * list of metric name and description pairs. It then sends the resulting list through the
 * websocket client to a destination built from the connection id. getState produces the list as a
 * Mono, processState does the sending, and monitorName returns the same string the component is
 * registered under.
 */
package org.renvano.gmc.connector.ignite3.service.monitor.impl;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.connector.ignite3.client.Ignite3Client;
import org.renvano.gmc.connector.ignite3.metric.dto.MetricInfo;
import org.renvano.gmc.connector.ignite3.metric.dto.MetricSetInfo;
import org.renvano.gmc.connector.ignite3.service.monitor.Monitor;
import org.renvano.gmc.connector.ignite3.service.monitor.MonitoringStatus;
import org.renvano.gmc.connector.ignite3.transport.ControlCenterWsClient;
import org.renvano.gmc.connector.ignite3.utils.StompDestinationsUtils;
import org.renvano.gmc.utils.CollectionUtils;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component("metricsMonitor")
@RequiredArgsConstructor
public class MetricMonitor extends Monitor<List<MetricSetInfo>> {

    private final ControlCenterWsClient wsClient;

    @Override
    protected Mono<List<MetricSetInfo>> getState(Ignite3Client client, MonitoringStatus monitoringStatus) {
        // Each emitted metric set becomes one MetricSetInfo, with metrics in the order getMetrics
        // gives them. collectList gathers the sets into one list, which is empty rather than
        // absent when no sets are emitted.
        return client.getMetricApi().listNodeMetricSets()
                .map(set -> new MetricSetInfo(set.getName(),
                        CollectionUtils.mapToList(set.getMetrics(), (
                                m -> new MetricInfo(m.getName(), m.getDesc()))
                        )))
                .collectList();
    }

    @Override
    protected void processState(
            UUID connectionId,
            List<MetricSetInfo> state
    ) {
        wsClient.send(StompDestinationsUtils.buildClusterMetricInfosDest(connectionId), state);
    }

    @Override
    protected String monitorName() {
        return "metricsMonitor";
    }

}
