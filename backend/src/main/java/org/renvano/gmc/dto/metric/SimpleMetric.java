package org.renvano.gmc.dto.metric;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.common.Utils;
import org.jetbrains.annotations.Nullable;

/**
 * Metric where each node has separate value.
 *
 */
public class SimpleMetric extends Metric {

    private final Map<String, Number> values;

    /**
     * @return {@code true} if all given metrics are simple metrics.
     */
    public static boolean isSimpleMetrics(Metric... metrics) {
        for (Metric metric : metrics) {
            if (!(metric instanceof SimpleMetric)) return false;
        }
        return true;
    }

    /**
     * Constructor.
     * Generates metric id from metric name.
     */
    public SimpleMetric(String name, long ts, @Nullable String consistentId, Number val) {
        this(Utils.metricId(name), name, ts, consistentId, val);
    }

    /**
     * Constructor.
     *
     * @param id Metric id.
     * @param name Metric name.
     * @param ts Metric timestamp.
     * @param consistentId Node consistentId.
     * @param val Metric value.
     */
    public SimpleMetric(long id, String name, long ts, @Nullable String consistentId, Number val) {
        super(id, name, ts);
        values = new HashMap<>();
        values.put(consistentId, val);
    }

    /**
     * Constructor.
     *
     * @param id Metric id.
     * @param name Metric name.
     * @param ts Metric timestamp.
     */
    public SimpleMetric(long id, String name, long ts) {
        super(id, name, ts);
        values = new HashMap<>();
    }

    /**
     * Constructor.
     *
     * @param id Metric id.
     * @param ts Metric timestamp.
     * @param values Values per node mapping.
     */
    public SimpleMetric(long id, long ts, Map<String, Number> values) {
        super(id, null, ts);
        this.values = values;
    }

    public Map<String, Number> getValues() {
        return values;
    }

    /** {@inheritDoc} */
    @Override public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof SimpleMetric))
            return false;
        if (!super.equals(o))
            return false;
        SimpleMetric metric = (SimpleMetric)o;
        return Objects.equals(values, metric.values);
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {

        return Objects.hash(super.hashCode(), values);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(SimpleMetric.class, this, super.toString());
    }
}
