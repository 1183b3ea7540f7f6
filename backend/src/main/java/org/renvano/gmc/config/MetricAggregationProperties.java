package org.renvano.gmc.config;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

import org.renvano.gmc.services.metric.parser.aggregation.aggregator.AggregationType;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Aggregation strategies of node metrics by metric template ({@code control.metric.aggregations.*}).
 */
@Data
@Accessors(chain = true)
@Configuration
@ConfigurationProperties(prefix = "control.metric")
public class MetricAggregationProperties {
    /** Aggregation rules by metric template. */
    private Map<String, Aggregation> aggregations = Collections.emptyMap();

    /** Aggregation rule. */
    @Data
    @Accessors(chain = true)
    public static class Aggregation {
        /** Order the rule is matched in. */
        private int order;

        /** Aggregation strategies. */
        private List<AggregationType> strategies = Collections.emptyList();
    }
}
