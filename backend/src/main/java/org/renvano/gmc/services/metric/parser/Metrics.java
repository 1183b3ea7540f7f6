package org.renvano.gmc.services.metric.parser;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.Getter;
import org.jetbrains.annotations.Nullable;
import org.renvano.control.agent.dto.metric.MetricType;
import org.renvano.gmc.common.Utils;
import org.renvano.gmc.dto.metric.HistogramMetric;
import org.renvano.gmc.dto.metric.Metric;
import org.renvano.gmc.dto.metric.MetricDescription;
import org.renvano.gmc.dto.metric.SimpleMetric;

/**
 * Metrics of one cluster collected at one time: metric values and metric descriptions, both keyed by metric ID.
 */
public class Metrics {
    /** Cluster ID. */
    @Getter
    private final UUID clusterId;

    /** Collection time. */
    @Getter
    private final long timestamp;

    /** Metrics by metric ID. */
    private final Map<Long, Metric> metrics = new LinkedHashMap<>();

    /** Metric descriptions by metric ID. */
    private final Map<Long, MetricDescription> descs = new LinkedHashMap<>();

    /**
     * @param clusterId Cluster ID.
     * @param timestamp Collection time.
     */
    public Metrics(UUID clusterId, long timestamp) {
        this.clusterId = clusterId;
        this.timestamp = timestamp;
    }

    /**
     * Adds a metric description unless the metric is already described.
     *
     * @param name Metric name.
     * @param type Metric type.
     * @param nodeMetric Whether the metric has a value per node.
     * @param desc Optional description.
     */
    public void addMetricDescription(String name, MetricType type, boolean nodeMetric, @Nullable String desc) {
        descs.putIfAbsent(Utils.metricId(name), new MetricDescription(clusterId, name, type, nodeMetric, desc));
    }

    /**
     * Adds a metric description without a text unless the metric is already described.
     *
     * @param name Metric name.
     * @param type Metric type.
     * @param nodeMetric Whether the metric has a value per node.
     */
    public void addMetricDescription(String name, MetricType type, boolean nodeMetric) {
        addMetricDescription(name, type, nodeMetric, null);
    }

    /**
     * Adds the value of a simple metric for a node.
     *
     * @param name Metric name.
     * @param consistentId Node consistent ID, {@code null} for a cluster-wide value.
     * @param val Value.
     */
    public void addSimpleMetric(String name, @Nullable String consistentId, Number val) {
        long id = Utils.metricId(name);

        Metric metric = metrics.computeIfAbsent(id, k -> new SimpleMetric(id, name, timestamp));

        if (!(metric instanceof SimpleMetric))
            throw new IllegalStateException("Metric is not a simple metric: " + name);

        ((SimpleMetric)metric).getValues().put(consistentId, val);
    }

    /**
     * Adds the values of a histogram metric for a node.
     *
     * @param name Metric name.
     * @param consistentId Node consistent ID, {@code null} for a cluster-wide value.
     * @param vals Values by bound.
     */
    public void addHistogramMetric(String name, @Nullable String consistentId, Map<Long, Number> vals) {
        long id = Utils.metricId(name);

        Metric metric = metrics.computeIfAbsent(id, k -> new HistogramMetric(id, name, timestamp));

        if (!(metric instanceof HistogramMetric))
            throw new IllegalStateException("Metric is not a histogram metric: " + name);

        ((HistogramMetric)metric).getValues().put(consistentId, vals);
    }

    /**
     * @param id Metric ID.
     * @return Metric or {@code null} if it has no values.
     */
    @Nullable public Metric getMetric(long id) {
        return metrics.get(id);
    }

    /**
     * @param name Metric name.
     * @return Metric if it has values.
     */
    public Optional<Metric> getMetricByName(String name) {
        return Optional.ofNullable(metrics.get(Utils.metricId(name)));
    }

    /**
     * @param name Metric name.
     * @return Metric description or {@code null} if the metric is not described.
     */
    @Nullable public MetricDescription getMetricDescriptionByName(String name) {
        return descs.get(Utils.metricId(name));
    }

    /**
     * @return Metrics with values.
     */
    public Collection<Metric> getMetrics() {
        return metrics.values();
    }

    /**
     * @return Metric descriptions.
     */
    public Collection<MetricDescription> getMetricDescriptions() {
        return descs.values();
    }
}
