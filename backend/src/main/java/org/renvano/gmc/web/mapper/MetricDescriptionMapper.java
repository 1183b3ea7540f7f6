/*
 * Converts a metric description into the response the UI shows.
 */
package org.renvano.gmc.web.mapper;

import org.renvano.gmc.dto.metric.MetricDescription;
import org.renvano.gmc.web.model.metric.MetricDescriptionResponse;
import org.springframework.stereotype.Component;

/**
 * Metric descriptions mapper.
 */
@Component
public class MetricDescriptionMapper {
    /**
     * @param desc Metric description.
     * @return Response.
     */
    public MetricDescriptionResponse toResponse(MetricDescription desc) {
        // The numeric metric id becomes a string, e.g. 42 becomes "42", so it matches the ids used
        // in metric responses.
        return new MetricDescriptionResponse()
            .setId(String.valueOf(desc.getMetricId()))
            .setName(desc.getMetricName())
            .setType(desc.getMetricType())
            .setNodeMetric(desc.isNodeMetric())
            .setDescription(desc.getDescription());
    }
}
