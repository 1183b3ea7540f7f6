package org.renvano.gmc.services.metric.parser.aggregation.processor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.renvano.control.agent.dto.metric.MetricType;
import org.renvano.gmc.common.Utils;
import org.renvano.gmc.dto.metric.Metric;
import org.renvano.gmc.services.metric.parser.Metrics;
import org.renvano.gmc.utils.ExceptionUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Data replication metrics processor.
 */
@Slf4j
@Component
@Order(5)
public class DataReplicationMetricsProcessor implements AggregateNodeMetricProcessor {
    /**
     * The number of batches received by sender.
     */
    public static final String SENDER_BATCHES_RECEIVED = "dr.sender.*.BatchesReceived";

    /**
     * The number of batches acknowledged for the sender, per datacenter and cache.
     */
    public static final String SENDER_BATCHES_ACKED = "dr.sender.*.*.BatchesAcked";

    /**
     * Template to extract the datacenter from {@link #SENDER_BATCHES_ACKED}.
     */
    public static final String SENDER_BATCHES_ACKED_DC_TEMPLATE = "dr.sender.*.cache.BatchesAcked";

    /** Template to extract the cache name from {@link #SENDER_BATCHES_ACKED}. */
    public static final String SENDER_BATCHES_ACKED_CACHE_TEMPLATE = "dr.sender.dc.*.BatchesAcked";

    /**
     * The number of batches sent by the receiver, per datacenter and cache.
     */
    public static final String RECEIVER_BATCHES_SENT = "dr.receiver.*.*.BatchesSent";

    /**
     * Template to extract the datacenter from {@link #RECEIVER_BATCHES_SENT}.
     */
    public static final String RECEIVER_BATCHES_SENT_DC_TEMPLATE = "dr.receiver.*.cache.BatchesSent";

    /**
     * The number of batches acknowledged for the receiver, per datacenter and cache.
     */
    public static final String RECEIVER_BATCHES_ACKED = "dr.receiver.*.*.BatchesAcked";

    /**
     * Template to extract the datacenter from {@link #RECEIVER_BATCHES_ACKED}.
     */
    public static final String RECEIVER_BATCHES_ACKED_DC_TEMPLATE = "dr.receiver.*.cache.BatchesAcked";

    /** Metrics that should be processed. */
    public static final Set<String> METRICS_TO_PROCESS = Set.of(
        SENDER_BATCHES_RECEIVED,
        SENDER_BATCHES_ACKED,
        RECEIVER_BATCHES_ACKED,
        RECEIVER_BATCHES_SENT);

    /** Resulting metric batchQueue = SENDER_BATCHES_RECEIVED - SENDER_BATCHES_ACKED. */
    public static final String SENDER_BATCH_QUEUE = "dr.sender.datacenter.*.BatchQueue";

    /** Resulting metric batchesInFlight = RECEIVER_BATCHES_SENT - RECEIVER_BATCHES_ACKED. */
    public static final String RECEIVER_BATCHES_IN_FLIGHT = "dr.receiver.datacenter.*.BatchesInFlight";

    /** {@inheritDoc} */
    @Override public void process(Metrics metrics) {
        var groupedDrMetrics = new HashMap<String, List<Metric>>();

        metrics.getMetrics().forEach(metric -> {
            for (var template: METRICS_TO_PROCESS) {
                if (Utils.matchMetricTemplate(metric.getName(), template))
                    groupedDrMetrics.computeIfAbsent(template, k -> new ArrayList<>()).add(metric);
            }
        });

        ExceptionUtils.doSafe(() -> addBatchQueueMetric(metrics, groupedDrMetrics),
            (e) -> log.warn("Failed to build batch queue metric", e));

        ExceptionUtils.doSafe(() -> addBatchesInFlightMetric(metrics, groupedDrMetrics),
            (e) -> log.warn("Failed to build batches in flight metric", e));
    }

    /**
     * Adds the batch queue metric.
     */
    private void addBatchQueueMetric(Metrics metrics, Map<String, List<Metric>> groupedDrMetrics) {
        if (!groupedDrMetrics.containsKey(SENDER_BATCHES_ACKED) || !groupedDrMetrics.containsKey(SENDER_BATCHES_RECEIVED))
            return;

        // Input metrics, grouped by datacenter, cache name will be wildcard in template.
        var batchesAckedByDc = groupedDrMetrics.get(SENDER_BATCHES_ACKED).stream()
            .collect(Collectors.groupingBy(
                metric -> Utils.extractWildcardFromMetricName(metric.getName(), SENDER_BATCHES_ACKED_DC_TEMPLATE).get(),
                Collectors.toList()));

        // Input metrics, grouped by cache name.
        var batchesReceivedByCache = Utils.groupSumByTemplate(groupedDrMetrics.get(SENDER_BATCHES_RECEIVED),
            SENDER_BATCHES_RECEIVED);

        for (var entry: batchesAckedByDc.entrySet()) {
            var dcId = entry.getKey();
            var dcMetrics = entry.getValue();

            // Aggregated sender batches acked metric for each cache, except wildcard for cache name.
            var batchesAckedByCache = Utils.groupSumByTemplate(dcMetrics, SENDER_BATCHES_ACKED_CACHE_TEMPLATE);

            var queueSizePerDc = 0L;

            for (var ackedByCache: batchesAckedByCache.entrySet()) {
                var cacheName = ackedByCache.getKey();

                if (!batchesReceivedByCache.containsKey(cacheName))
                    continue;

                var queueSizePerCache = batchesReceivedByCache.get(cacheName) - ackedByCache.getValue();

                if (queueSizePerCache >= 0)
                    queueSizePerDc += queueSizePerCache;
                else
                    log.warn("Batch queue metrics for cache [name={}] and dc [id={}] are inconsistent",
                        cacheName, dcId);
            }

            var metricNameWithDc = Utils.replaceWildcardIfExists(SENDER_BATCH_QUEUE, dcId);
            metrics.addMetricDescription(metricNameWithDc, MetricType.LONG, false,
                "The number of batches the sender node had sent but the receiver node has not acknowledged yet.");

            metrics.addSimpleMetric(metricNameWithDc, null, queueSizePerDc);
        }

    }

    /**
     * Add batches in flight metric.
     */
    private void addBatchesInFlightMetric(Metrics metrics, Map<String, List<Metric>> groupedDrMetrics) {
        if (!groupedDrMetrics.containsKey(RECEIVER_BATCHES_ACKED) ||
            !groupedDrMetrics.containsKey(RECEIVER_BATCHES_SENT))
            return;

        var batchesSentByDc = Utils.groupSumByTemplate(groupedDrMetrics.get(RECEIVER_BATCHES_SENT),
            RECEIVER_BATCHES_SENT_DC_TEMPLATE);
        var batchesAckedByDc = Utils.groupSumByTemplate(groupedDrMetrics.get(RECEIVER_BATCHES_ACKED),
            RECEIVER_BATCHES_ACKED_DC_TEMPLATE);


        for (var entry: batchesSentByDc.entrySet()) {
            var dcId = entry.getKey();

            var metricNameWithDc = Utils.replaceWildcardIfExists(RECEIVER_BATCHES_IN_FLIGHT, dcId);
            metrics.addMetricDescription(metricNameWithDc, MetricType.LONG, false,
                "The number of batches that had been sent by the sender and has not been acknowledged yet.");

            var queueSize = batchesSentByDc.get(dcId) - batchesAckedByDc.get(dcId);

            metrics.addSimpleMetric(metricNameWithDc, null, queueSize < 0 ? 0 : queueSize);
        }

    }
}
