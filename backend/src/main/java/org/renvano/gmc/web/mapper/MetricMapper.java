/*
 * Splits one metric that holds values for several nodes into a stream of per-node responses, each
 * carrying the metric's id and timestamp. The metric kind is chosen by runtime type.
 */
package org.renvano.gmc.web.mapper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.renvano.gmc.dto.metric.HistogramMetric;
import org.renvano.gmc.dto.metric.Metric;
import org.renvano.gmc.dto.metric.SimpleMetric;
import org.renvano.gmc.web.model.metric.HistogramMetricResponse;
import org.renvano.gmc.web.model.metric.MetricResponse;
import org.renvano.gmc.web.model.metric.SimpleMetricResponse;

/**
 * Metrics mapper.
 */
public final class MetricMapper {
    /** */
    private MetricMapper() {
        // No-op.
    }

    /**
     * @param metric Metric with values of several nodes.
     * @return One response per node.
     */
    public static Stream<MetricResponse> dtoToWebModel(Metric metric) {
        if (metric instanceof SimpleMetric simple) {
            // Each map entry yields one response, built from the entry's key and its single value.
            return simple.getValues().entrySet().stream()
                .map(e -> new SimpleMetricResponse(metric.getId(), metric.getTimestamp(), e.getKey(), e.getValue()));
        }

        if (metric instanceof HistogramMetric hist) {
            // Each node's histogram becomes its own response.
            return hist.getValues().entrySet().stream()
                .map(e -> {
                    // LinkedHashMap keeps the bucket order of the source map.
                    Map<String, Number> vals = new LinkedHashMap<>();

                    // Bucket bounds become string keys (a bound of 100 becomes "100") because the
                    // response map is keyed by String.
                    e.getValue().forEach((bound, val) -> vals.put(String.valueOf(bound), val));

                    return new HistogramMetricResponse(metric.getId(), metric.getTimestamp(), e.getKey(), vals);
                });
        }

        // Any other metric type yields an empty stream instead of an error.
        return Stream.empty();
    }
}
