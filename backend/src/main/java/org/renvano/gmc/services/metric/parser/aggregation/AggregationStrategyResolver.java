/*
 * Maps a metric description to the list of aggregation types configured for it. Rules are built
 * once, at construction, from the aggregation properties and kept in ascending order value.
 * resolve returns the strategies of the first rule whose tier template matches the description's
 * tiers.
 */
package org.renvano.gmc.services.metric.parser.aggregation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.renvano.gmc.common.Utils;
import org.renvano.gmc.config.MetricAggregationProperties;
import org.renvano.gmc.dto.metric.MetricDescription;
import org.renvano.gmc.services.metric.parser.aggregation.aggregator.AggregationType;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

/**
 * Aggregation strategy resolver.
 */
@Component
public class AggregationStrategyResolver {
    /** Mapping rule. */
    private final List<Pair<List<String>, List<AggregationType>>> mappingRules = new ArrayList<>();

    /** Constructor. */
    public AggregationStrategyResolver(MetricAggregationProperties aggregationProps) {
        // Sorting before adding makes list position the match priority: a rule with order 1 is
        // tried before one with order 2, so where templates overlap, the lower order wins.
        aggregationProps.getAggregations().entrySet().stream()
            .sorted(Comparator.comparingInt(entry -> entry.getValue().getOrder()))
            .forEach(entry -> mappingRules.add(Pair.of(Utils.splitToTiers(entry.getKey()),
                    entry.getValue().getStrategies())));
    }

    /** Resolve aggregation strategy. */
    public List<AggregationType> resolve(MetricDescription desc) {
        // First match wins, and later rules are not consulted even if they also match.
        for (var rule : mappingRules)
            if (Utils.matchMetricTemplate(desc.getTiers(), rule.getFirst()))
                return rule.getSecond();
        // No matching rule means no aggregation, and callers that iterate this list produce
        // nothing.
        return Collections.emptyList();
    }
}
