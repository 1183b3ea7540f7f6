/*
 * Adds one total metric per tier: every metric whose name matches a rule's base template is
 * grouped by the wildcard that the rule's tier template extracts from its name. All node values of
 * the metrics in a group are added together. enrich loops over the configured rules, and the
 * private overload computes the groups and writes one LONG metric without a node for each of them.
 * The metrics object that is passed in is both the input and the output.
 */
package org.renvano.gmc.services.metric.parser.enricher.sum;

import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.renvano.control.agent.dto.metric.MetricType;
import org.renvano.gmc.common.Utils;
import org.renvano.gmc.dto.metric.SimpleMetric;
import org.renvano.gmc.services.metric.parser.Metrics;
import org.renvano.gmc.services.metric.parser.enricher.MetricEnricher;
import org.renvano.gmc.utils.ExceptionUtils;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
@Order(3)
@RequiredArgsConstructor
@Slf4j
public class SumByTierEnricher implements MetricEnricher {
    private final SumByTierEnricherProperties props;

    @Override
    public void enrich(Metrics metrics) {
        // Each map key is the output name template, and each value holds the base template, the
        // tier template and the description.
        for (var rule : props.getSumByTier().entrySet()) {
            // Each rule runs through doSafe with a handler that logs the rule's key.
            ExceptionUtils.doSafe(() -> enrich(metrics, rule),
                e -> log.error("Failed to create sum by tier metric[name={}]", rule.getKey(), e));
        }
    }

    private void enrich(Metrics metrics, Map.Entry<String, SumByTierEnricherProperties.MetricsSumByTierCustomizer> rule) {
        var customizer = rule.getValue();

        // The grouping key is the extracted tier value. Each metric adds the sum of all its
        // per-node values, after each value is turned into a long by longValue. For example, tier
        // "a" metrics with values {n1:2, n2:3} and {n1:5} give 10.
        Map<String, Long> groupedMetrics = metrics.getMetrics().stream()
            .filter(metric -> Utils.matchMetricTemplate(metric.getName(), customizer.getBaseMetricName()))
            .collect(Collectors.groupingBy(
                metric -> Utils.extractWildcardFromMetricName(metric.getName(), customizer.getGroupTierTemplate()).get(),
                Collectors.summingLong(metric ->
                    ((SimpleMetric) metric).getValues().values()
                        .stream()
                        .mapToLong(Number::longValue)
                        .sum())));

        for (var entry : groupedMetrics.entrySet()) {
            // The tier value is put into the rule key, so each tier gets its own output name.
            String metricName = Utils.replaceWildcardIfExists(rule.getKey(), entry.getKey());
            metrics.addMetricDescription(metricName, MetricType.LONG, false, customizer.getDescription());
            // A null node ID stores the total as a single value that is not tied to any node,
            // which matches the false flag passed in the line above.
            metrics.addSimpleMetric(metricName, null, entry.getValue());
        }
    }
}
