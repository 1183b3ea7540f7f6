package org.renvano.gmc.dto.metric;

/**
 * Metric to track cluster offline status.
 *
 */
public class OfflineClusterMetric extends SimpleMetric {

    public OfflineClusterMetric(String name, long ts, Number val) {
        super(name, ts, null, val);
    }
}
