package org.renvano.gmc.web.model.metric;

import java.util.Collection;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Metric request data transfer object.
 */
public class MetricRequest {
    /** From timestamp in milliseconds. */
    private long ts;

    /** Templates. */
    private Collection<String> templates;

    /**
     * Default constructor used by deserializer.
     */
    public MetricRequest() {
        // No-op
    }

    /**
     * @param ts Timestamp.
     * @param templates Templates.
     */
    public MetricRequest(long ts, Collection<String> templates) {
        this.ts = ts;
        this.templates = templates;
    }

    /**
     * @return Timestamp from.
     */
    public long getTimestamp() {
        return ts;
    }

    /**
     * @param ts Timestamp from.
     */
    public void setTimestamp(long ts) {
        this.ts = ts;
    }

    /**
     * @return Templates.
     */
    public Collection<String> getTemplates() {
        return templates;
    }

    /**
     * @param templates Templates.
     */
    public void setTemplates(Collection<String> templates) {
        this.templates = templates;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(MetricRequest.class, this);
    }
}
