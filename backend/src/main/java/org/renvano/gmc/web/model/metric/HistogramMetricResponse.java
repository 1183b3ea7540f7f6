package org.renvano.gmc.web.model.metric;

import java.util.Map;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.jetbrains.annotations.Nullable;

/**
 * Metric response data transfer object for Histogram.
 */
public class HistogramMetricResponse extends MetricResponse {
    /** Metric values. */
    private Map<String, Number> val;

    /**
     * Default constructor used by deserializer.
     */
    public HistogramMetricResponse() {
        // No-op
    }

    /**
     * @param id Id.
     * @param ts Timestamp.
     * @param consistentId Host Id or 'cluster' in case of cluster wide metrics.
     * @param val value.
     */
    public HistogramMetricResponse(long id, long ts, @Nullable String consistentId, Map<String, Number> val) {
        super(id, ts, consistentId);
        this.val = val;
    }

    /**
     * @return Metric values map for each histogram bucket
     */
    public Map<String, Number> getValue() {
        return val;
    }

    /**
     * Sets Metric values.
     *
     * @param val Metric values map for each histogram bucket.
     */
    public HistogramMetricResponse setValue(Map<String, Number> val) {
        this.val = val;
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return S.toString(HistogramMetricResponse.class, this);
    }
}
