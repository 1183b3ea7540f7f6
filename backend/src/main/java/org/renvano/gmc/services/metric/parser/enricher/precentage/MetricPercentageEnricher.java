/*
 * Builds DOUBLE metrics by dividing one existing metric by another, per node, and multiplying by a
 * configured scale. enrich(Metrics) runs each rule from PercentageEnricherProperties inside
 * doSafe, which logs a failing rule by name. Within a rule, the template key is expanded into
 * concrete metric names, and the same wildcard value is put into both dependency names.
 * createPercentageMetricsBy then writes one value for each node found in both metrics.
 */
package org.renvano.gmc.services.metric.parser.enricher.precentage;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.dto.metric.Metric;
import org.renvano.gmc.dto.metric.SimpleMetric;
import org.renvano.gmc.services.metric.parser.Metrics;
import org.renvano.gmc.services.metric.parser.enricher.MetricEnricher;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

import static org.renvano.control.agent.dto.metric.MetricType.DOUBLE;
import static org.renvano.gmc.common.Utils.buildMetricsFromTemplate;
import static org.renvano.gmc.common.Utils.replaceWildcardIfExists;
import static org.renvano.gmc.utils.ExceptionUtils.doSafe;

/**
 * Custom metric processor to calculate metrics with operation of division.
 */
@Slf4j
@Service
@Order(2)
@RequiredArgsConstructor
public class MetricPercentageEnricher implements MetricEnricher {
    /** Metric percentage properties. */
    private final PercentageEnricherProperties props;

    /** {@inheritDoc} */
    @Override public void enrich(Metrics metrics) {
        // MetricEnricherService calls every AggregateNodeMetricProcessor before the enrichers, so
        // metrics added by MetricChangeProcessor can already serve as dependencies here.
        for (Map.Entry<String, PercentageEnricherProperties.MetricPercentageCustomizer> rule : props.getPercentages().entrySet())
            doSafe(() -> enrich(metrics, rule), e -> log.error("Failed to create percent metric[name={}]", rule.getKey(), e));
    }

    /** Create the percentage metrics of a single rule for every wildcard value of its template. */
    private void enrich(Metrics metrics, Map.Entry<String, PercentageEnricherProperties.MetricPercentageCustomizer> rule) {
        String metricTemplate = rule.getKey();
        PercentageEnricherProperties.MetricPercentageCustomizer percentageCustomizer = rule.getValue();

        // Going by how the loop reads them, the keys of this map are wildcard values and the
        // values are the new metric names built from the template.
        Map<String, String> newMetrics = buildMetricsFromTemplate(metrics, metricTemplate);

        for (Map.Entry<String, String> entry : newMetrics.entrySet()) {
            String newMetricName = entry.getValue();
            String wildcardVal = entry.getKey();

            // The first dependency is the dividend and the second is the divisor, so the list
            // needs both entries to be present.
            List<String> dependencies = percentageCustomizer.getDependencies();

            Optional<Metric> divisibleMetricOpt = metrics.getMetricByName(replaceWildcardIfExists(dependencies.get(0), wildcardVal));
            Optional<Metric> divisorMetricOpt = metrics.getMetricByName(replaceWildcardIfExists(dependencies.get(1), wildcardVal));

            if (divisibleMetricOpt.isPresent() && divisorMetricOpt.isPresent()) {
                Metric divisibleMetric = divisibleMetricOpt.get();
                Metric divisorMetrics = divisorMetricOpt.get();

                // Both operands must be simple metrics, otherwise this wildcard value is skipped
                // with no output.
                if (!SimpleMetric.isSimpleMetrics(divisibleMetric, divisorMetrics))
                    continue;

                // The division is applied per node over the value maps of the two metrics. A
                // single rule can yield a whole family of metrics, one for each wildcard value.
                createPercentageMetricsBy(newMetricName, rule.getValue().getDescription(), metrics,
                    (SimpleMetric) divisibleMetric, (SimpleMetric) divisorMetrics, rule.getValue().getScale());
            }
        }
    }

    /** Create percentage metric by a scale. */
    private void createPercentageMetricsBy(
        String metricName,
        String description,
        Metrics metrics,
        SimpleMetric divisibleMetric,
        SimpleMetric divisorMetrics,
        double scale
    ) {
        Map<String, Number> divisibleMetricsByNodes = divisibleMetric.getValues();
        Map<String, Number> divisorMetricsByNodes = divisorMetrics.getValues();

        for (Map.Entry<String, Number> divisiblePair: divisibleMetricsByNodes.entrySet()) {
            String consistentId = divisiblePair.getKey();
            double divisible = divisiblePair.getValue().doubleValue();

            // A node that is missing from the divisor, or whose divisor is zero, gets no value, so
            // no infinite or NaN result is ever stored.
            if (divisorMetricsByNodes.containsKey(divisiblePair.getKey())) {
                double divisor = divisorMetricsByNodes.get(divisiblePair.getKey()).doubleValue();

                if (divisor == 0)
                    continue;

                // With 30 as dividend, 120 as divisor and scale 100, the stored value is 25.0,
                // while the default scale 1 gives the plain ratio 0.25.
                double metricVal = (divisible / divisor) * scale;
                // The description is marked as a node metric only when the value key is not null.
                boolean isNodeMetric = consistentId != null;

                // The description is added only once a node yields a value, so a rule with no
                // qualifying node leaves no description behind.
                metrics.addMetricDescription(metricName, DOUBLE, isNodeMetric, description);
                metrics.addSimpleMetric(metricName, consistentId, metricVal);
            }
        }
    }

}
