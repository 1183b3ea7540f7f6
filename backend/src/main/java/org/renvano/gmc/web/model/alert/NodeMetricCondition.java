package org.renvano.gmc.web.model.alert;

import jakarta.validation.constraints.NotNull;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Node metric alert condition.
 */
public class NodeMetricCondition extends MetricCondition {
    /** Node consistent id. */
    @NotNull
    private String consistentId;

    /** @return Node id */
    public String getConsistentId() {
        return consistentId;
    }

    /** @param consistentId New node id value. */
    public NodeMetricCondition setConsistentId(String consistentId) {
        this.consistentId = consistentId;

        return this;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return S.toString(NodeMetricCondition.class, this);
    }
}
