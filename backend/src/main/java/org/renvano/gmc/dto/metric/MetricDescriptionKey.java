package org.renvano.gmc.dto.metric;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Metric description key.
 */
public class MetricDescriptionKey implements Serializable {
    /** Cluster id. */
    private UUID clusterId;

    /** Metric id. */
    private long metricId;

    /**
     *
     */
    public MetricDescriptionKey() {
    }

    /**
     * @param clusterId Cluster id.
     * @param metricId  Metric id.
     */
    public MetricDescriptionKey(UUID clusterId, long metricId) {
        this.clusterId = clusterId;
        this.metricId = metricId;
    }

    /**
     * @param desc Metric description.
     */
    public MetricDescriptionKey(MetricDescription desc) {
        clusterId = desc.getClusterId();
        metricId = desc.getMetricId();
    }

    /**
     * @return Cluster id.
     */
    public UUID getClusterId() {
        return clusterId;
    }

    /**
     * @param clusterId Cluster id.
     * @return This instance.
     */
    public MetricDescriptionKey setClusterId(UUID clusterId) {
        this.clusterId = clusterId;

        return this;
    }

    /**
     * @return Metric id.
     */
    public long getMetricId() {
        return metricId;
    }

    /**
     * @param metricId Metric id.
     * @return This instance.
     */
    public MetricDescriptionKey setMetricId(long metricId) {
        this.metricId = metricId;

        return this;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MetricDescriptionKey key = (MetricDescriptionKey)o;
        return metricId == key.metricId &&
                Objects.equals(clusterId, key.clusterId);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return Objects.hash(clusterId, metricId);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return S.toString(MetricDescriptionKey.class, this);
    }
}
