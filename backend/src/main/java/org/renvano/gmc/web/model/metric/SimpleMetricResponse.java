package org.renvano.gmc.web.model.metric;

import lombok.EqualsAndHashCode;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.jetbrains.annotations.Nullable;

/**
 * Metric response data transfer object for Simple.
 */
@EqualsAndHashCode(callSuper = true)
public class SimpleMetricResponse extends MetricResponse {
    /** Metric value. */
    private Number val;

    /**
     * Default constructor used by deserializer.
     */
    public SimpleMetricResponse() {
        // No-op
    }

    /**
     * @param id Id.
     * @param ts Timestamp.
     * @param consistentId Host Id or 'cluster' in case of cluster wide metrics.
     * @param val value.
     */
    public SimpleMetricResponse(long id, long ts, @Nullable String consistentId, Number val) {
        super(id, ts, consistentId);
        this.val = val;
    }

    /**
     * @return Metric value.
     */
    public Number getValue() {
        return val;
    }

    /**
     * @param val Metric value.
     */
    public SimpleMetricResponse setValue(Number val) {
        this.val = val;
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return S.toString(SimpleMetricResponse.class, this);
    }
}
