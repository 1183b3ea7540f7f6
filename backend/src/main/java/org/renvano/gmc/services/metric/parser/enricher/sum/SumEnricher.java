/*
 * Builds weighted sums of existing metrics: for each configured rule, every wildcard value
 * produced by the rule's template yields a new metric name. The rule's dependency names, with that
 * wildcard value put in, are looked up and must all exist as simple metrics. The public enrich
 * loops over the rules, the private overload resolves the dependencies for each wildcard value,
 * and createSumMetricsBy writes one DOUBLE value per node that appears in every dependency. The
 * results are added to the same metrics object that is read.
 */
package org.renvano.gmc.services.metric.parser.enricher.sum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;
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
@Order(1)
@RequiredArgsConstructor
@Slf4j
public class SumEnricher implements MetricEnricher {
    private final SumEnricherProperties props;
    
    @Override
    public void enrich(Metrics metrics) {
        // Each rule runs through doSafe with a handler that logs the rule's name.
        for (var rule : props.getSums().entrySet()) {
            ExceptionUtils.doSafe(() -> enrich(metrics, rule),
                e -> log.error("Failed to create sum metric[name={}]", rule.getKey(), e));
        }
    }

    private void enrich(Metrics metrics, Map.Entry<String, SumEnricherProperties.MetricsSumCustomizer> rule) {
        String metricTemplate = rule.getKey();
        SumEnricherProperties.MetricsSumCustomizer sumCustomizer = rule.getValue();

        // The returned map is keyed by wildcard value, and each value is the output metric name
        // for that wildcard.
        var newMetrics = Utils.buildMetricsFromTemplate(metrics, metricTemplate);
        for (var entry : newMetrics.entrySet()) {
            String newMetricName = entry.getValue();
            String wildcardVal = entry.getKey();

            List<SumEnricherProperties.SumElement> dependencies = sumCustomizer.getDependencies();
            var metricsToSum = new ArrayList<SumElement>(dependencies.size());
            for (SumEnricherProperties.SumElement dependency : dependencies) {
                // The wildcard value is put into each dependency's name, so every output name
                // reads dependencies from the same wildcard family.
                var nextMetric = metrics.getMetricByName(Utils.replaceWildcardIfExists(dependency.getMetricName(), wildcardVal));
                // Stopping at the first missing or non-simple dependency leaves the list shorter
                // than the dependency list, so the check below skips this output name.
                if (nextMetric.isEmpty() || !SimpleMetric.isSimpleMetrics(nextMetric.get()))
                    break;

                metricsToSum.add(new SumElement()
                    .setMetric((SimpleMetric) nextMetric.get())
                    .setFactor(dependency.getFactor()));
            }

            // A sum is only written when every dependency has been resolved.
            if (metricsToSum.size() == dependencies.size())
                createSumMetricsBy(newMetricName, rule.getValue().getDescription(), metrics, metricsToSum);
        }
    }

    private void createSumMetricsBy(String metricName, String description,
        Metrics metrics,
        List<SumElement> sumElements) {

        // Only nodes present in every summand get a sum.
        Set<String> nodeIds = sumElements.get(0).getMetric().getValues().keySet();
        for (String nodeId : nodeIds) {
            boolean isValidNode = sumElements
                .stream()
                .allMatch(sumElement -> sumElement.getMetric().getValues().containsKey(nodeId));

            if (!isValidNode)
                continue;

            // Each summand is multiplied by its factor. With A={n1:10,n2:4} at factor 1 and
            // B={n1:3} at factor -1, n1 gives 7 and n2 is skipped because B has no value for it.
            double sum = sumElements.stream()
                .mapToDouble(sumElement -> sumElement.getMetric().getValues().get(nodeId).doubleValue() * sumElement.factor)
                .sum();

            // A null node ID stands for a value that is not tied to any node, and the description
            // flag records that.
            boolean isNodeMetric = nodeId != null;
            metrics.addMetricDescription(metricName, MetricType.DOUBLE, isNodeMetric, description);
            metrics.addSimpleMetric(metricName, nodeId, sum);
        }
    }

    /**
     * Pairs a resolved dependency metric with its factor. The chained setters let it be built in
     * one expression.
     */
    @Data
    @Accessors(chain = true)
    private static class SumElement {
        private SimpleMetric metric;
        private double factor;
    }
}
