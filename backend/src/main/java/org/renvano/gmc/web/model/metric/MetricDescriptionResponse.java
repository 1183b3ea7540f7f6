package org.renvano.gmc.web.model.metric;

import lombok.Data;
import lombok.experimental.Accessors;
import org.renvano.control.agent.dto.metric.MetricType;

/**
 * Metric description as shown in the UI.
 */
@Data
@Accessors(chain = true)
public class MetricDescriptionResponse {
    /** Metric id (as string, like in metric responses). */
    private String id;

    /** Metric name. */
    private String name;

    /** Metric type. */
    private MetricType type;

    /** Whether the metric is a node metric. */
    private boolean nodeMetric;

    /** Description. */
    private String description;
}
