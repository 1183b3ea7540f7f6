package org.renvano.gmc.config;

import lombok.Data;
import lombok.experimental.Accessors;

import org.renvano.gmc.web.model.metric.MetricUnit;

/**
 * Descriptions of metrics.
 */
public class MetricMappingProperties {
    /** Description and unit of a metric. */
    @Data
    @Accessors(chain = true)
    public static class MetricMapping {
        /** Description. */
        private String description;

        /** Unit. */
        private MetricUnit unit;
    }
}
