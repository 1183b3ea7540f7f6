package org.renvano.gmc.web.model.metric;

import java.util.Objects;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.jetbrains.annotations.Nullable;

/**
 * Metric response data transfer object.
 */
public abstract class MetricResponse {
    /** From timestamp in milliseconds. */
    protected long ts;

    /** Metric id. */
    protected long id;

    /** Consistent node's id or {@code 'cluster'} in case of cluster metrics. */
    protected String consistentId;

    /**
     * Default constructor used by deserializer.
     */
    public MetricResponse() {
        // No-op
    }

    /**
     * @param id Id.
     * @param ts Timestamp.
     * @param consistentId Host Id or 'cluster' in case of cluster wide metrics.
     */
    public MetricResponse(long id, long ts, @Nullable String consistentId) {
        this.id = id;
        this.ts = ts;
        this.consistentId = consistentId;
    }

    /**
     * @return Timestamp.
     */
    public long getTimestamp() {
        return ts;
    }

    /**
     * @param ts Timestamp
     */
    public void setTimestamp(long ts) {
        this.ts = ts;
    }

    /**
     * @return Metric id.
     */
    public String getId() {
        return String.valueOf(id);
    }

    /**
     * @return Metric id.
     */
    public long metricId() {
        return id;
    }

    /**
     * @param id Metric id.
     */
    public void setId(String id) {
        this.id = Long.parseLong(id);
    }

    /**
     * @return Host Id or 'cluster' in case of cluster wide metrics.
     */
    public String getConsistentId() {
        return consistentId;
    }

    /**
     * Sets Host Id or 'cluster' in case of cluster wide metrics.
     */
    public MetricResponse setConsistentId(String consistentId) {
        this.consistentId = consistentId;
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return S.toString(MetricResponse.class, this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        MetricResponse res = (MetricResponse)o;

        return ts == res.ts &&
            id == res.id &&
            Objects.equals(consistentId, res.consistentId);
    }

    @Override public int hashCode() {
        return Objects.hash(ts, id, consistentId);
    }
}
