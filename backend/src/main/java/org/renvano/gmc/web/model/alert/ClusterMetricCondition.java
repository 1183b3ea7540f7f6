/*
 * Declares an alert condition on a cluster-wide metric that adds no fields to MetricCondition and
 * only overrides toString.
 */
package org.renvano.gmc.web.model.alert;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Cluster metric alert condition.
 */
public class ClusterMetricCondition extends MetricCondition {
    /** {@inheritDoc} */
    @Override
    public String toString() {
        return S.toString(ClusterMetricCondition.class, this);
    }
}
