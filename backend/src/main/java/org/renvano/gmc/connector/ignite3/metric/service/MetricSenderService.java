package org.renvano.gmc.connector.ignite3.metric.service;

import io.opentelemetry.proto.metrics.v1.Gauge;
import io.opentelemetry.proto.metrics.v1.HistogramDataPoint;
import io.opentelemetry.proto.metrics.v1.Metric;
import io.opentelemetry.proto.metrics.v1.NumberDataPoint;
import io.opentelemetry.proto.metrics.v1.ScopeMetrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.connector.client.ws.ControlCenterWsClient;
import org.renvano.gmc.connector.ignite3.metric.util.MetricUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

import static org.renvano.gmc.common.StompDestinationPatterns.fromConnector;
import static org.renvano.gmc.common.StompDestinationPatterns.withTopicPrefix;
import static org.renvano.gmc.connector.ignite3.metric.service.MetricType.DOUBLE;
import static org.renvano.gmc.connector.ignite3.metric.service.MetricType.HISTOGRAM;
import static org.renvano.gmc.connector.ignite3.metric.service.MetricType.LONG;

/**
 * MetricSenderService is responsible for publishing metrics to the control center
 */
@Service
@RequiredArgsConstructor
@ConditionalOnProperty(value = "connector.metric-sender.enabled", havingValue = "true", matchIfMissing = true)
public class MetricSenderService {
    private static final int DEFAULT_VARINT_BYTE_BUF_CAPACITY = 2048;

    private final ControlCenterWsClient wsClient;

    @Qualifier("metricSenderExecutorService")
    private final ExecutorService executorSrvc;

    private final OtlpMetricService metricSrvc;

    private final Map<UUID, AutoCloseable> metricsPullSubs = new ConcurrentHashMap<>();

    /**
     * Subscribe cluster for pull metrics
     *
     * @param clusterId Cluster Id
     */
    public void subscribeOnMetricsPull(UUID clusterId) {
        metricsPullSubs.computeIfAbsent(clusterId, (key) -> {
            return wsClient.subscribeWithSession(
                    withTopicPrefix("/connector/metrics/{clusterId}/pull", key),
                    (headers, req) -> executorSrvc.execute(() -> sendMetrics(key, ((MetricRequest)req).timestamp())),
                    MetricRequest.class
            );
        });
    }

    /**
     * Unsubscribe all clusters from pull metrics
     */
    public void unsubscribeAll() {
        metricsPullSubs.clear();
    }

    /**
     * Send metrics to Control center
     *
     * @param clusterId Cluster Id
     * @param ts Timestamp when metrics was pulled
     */
    public void sendMetrics(UUID clusterId, long ts) {
        Map<String, Collection<ScopeMetrics>> metricByNodes = metricSrvc.pullMetricByClusterId(clusterId);
        if (metricByNodes == null) {
            MetricResponse res = metricMessage(clusterId, ts, "n/a", Collections.emptyList());
            wsClient.send(fromConnector("/metrics/add"), Collections.singleton(res.body()));
            return;
        }

        Collection<byte[]> responses = new ArrayList<>(metricByNodes.size());

        for (Map.Entry<String, Collection<ScopeMetrics>> nodeEntry : metricByNodes.entrySet()) {
            final String nodeName = nodeEntry.getKey();
            final Collection<ScopeMetrics> metrics = nodeEntry.getValue();
            final MetricResponse res = metricMessage(clusterId, ts, nodeName, metrics);

            responses.add(res.body());
        }

        wsClient.send(fromConnector("/metrics/add"), responses);
    }

    /**
     * Generate metric schema for specific metric registry
     *
     * @param reg Metric registry
     *
     * @return Metric registry schema
     */
    private MetricRegistrySchema generateMetricRegistrySchema(ScopeMetrics reg) {
        MetricRegistrySchema.Builder bldr = MetricRegistrySchema.Builder.newInstance();

        for (Metric m : reg.getMetricsList()) {
            MetricType metricType = findByClass(m);
            if (metricType != null)
                bldr.add(m.getName(), metricType);
        }

        return bldr.build();
    }

    /**
     * Generate schema of all node metrics
     *
     * @param metrics Metrics that will be sent in metric message {@code metricMessage()}
     *
     * @return Generated schema
     */
    private MetricSchema generateSchema(Collection<ScopeMetrics> metrics) {
        MetricSchema.Builder bldr = MetricSchema.Builder.newInstance();

        for (ScopeMetrics scope : metrics) {
            MetricRegistrySchema regSchema = generateMetricRegistrySchema(scope);
            String name = scope.getScope().getName();
            bldr.add(name, name, regSchema);
        }

        return bldr.build();
    }

    /**
     * Generate metric registry message
     *
     * @param clusterId Cluster Id
     * @param ts Timestamp
     * @param nodeName Node name
     * @param metrics Metric list
     *
     * @return Metric registry message
     */
    private MetricResponse metricMessage(UUID clusterId, long ts, String nodeName, Collection<ScopeMetrics> metrics) {
        MetricSchema schema = generateSchema(metrics);
        byte[] schemaBytes = schema.toBytes();
        VarIntWriter data = generateData(metrics);
        int dataSize = data.position();

        BiConsumer<byte[], Integer> dataWriter = (arr, off) -> writeData(data, arr, off);

        return new MetricResponse(
                -1, ts, clusterId, null, nodeName, schema.length(), dataSize,
                (arr, off) -> MetricUtils.writeSchema(schemaBytes, arr, off), dataWriter
        );
    }

    /**
     * Find metric type by {@link Metric} object
     *
     * @param m Metric
     *
     * @return metric type
     */
    private static MetricType findByClass(Metric m) {
        if (m.hasHistogram()) return m.getHistogram().getDataPointsCount() > 0 ? MetricType.HISTOGRAM : null;
        if (m.hasGauge()) {
            Gauge gauge =  m.getGauge();
            if (gauge.getDataPointsCount() > 0) {
                NumberDataPoint.ValueCase valCase = gauge.getDataPoints(0).getValueCase();

                if (valCase.equals(NumberDataPoint.ValueCase.AS_DOUBLE)) return MetricType.DOUBLE;
                if (valCase.equals(NumberDataPoint.ValueCase.AS_INT)) return MetricType.LONG;

                return null;
            }
        }

        return null;
    }

    /**
     * Write data to byte array
     *
     * @param data Data
     * @param arr Byte array
     * @param off Offset
     */
    private void writeData(VarIntWriter data, byte[] arr, int off) {
        data.toBytes(arr, off);
    }

    /**
     * Generate data from metrics and put it to byte array
     *
     * @param metrics List of metrics
     *
     * @return writer
     */
    private VarIntWriter generateData(Collection<ScopeMetrics> metrics) {
        VarIntWriter buf = new VarIntWriter(DEFAULT_VARINT_BYTE_BUF_CAPACITY);

        for (ScopeMetrics r : metrics) {
            for (Metric m : r.getMetricsList()) {
                MetricType type = findByClass(m);

                // Skip not numeric metrics
                if (type == null) {
                    continue;
                }

                if (type == LONG) {
                    buf.putVarLong(m.getGauge().getDataPoints(0).getAsInt());
                } else if (type == HISTOGRAM) {
                    final HistogramDataPoint metric = m.getHistogram().getDataPoints(0);
                    final List<Double> bounds = metric.getExplicitBoundsList();
                    final List<Long> vals = metric.getBucketCountsList();

                    buf.putVarInt(bounds.size());

                    for (int i = 0; i < bounds.size(); i++) {
                        buf.putVarLong(Double.valueOf(bounds.get(i)).longValue());
                        buf.putVarLong(vals.get(i));
                    }

                    buf.putVarLong(vals.get(vals.size() - 1));
                } else if (type == DOUBLE) {
                    buf.putDouble(m.getGauge().getDataPoints(0).getAsDouble());
                } else {
                    throw new IllegalStateException("Unknown metric type [metric=" + m + ", type=" + type + "]");
                }
            }
        }

        return buf;
    }

    /**
     * Request to send metrics
     *
     * @param timestamp Timestamp when metric was requested
     */
    private record MetricRequest(long timestamp) {
    }
}
