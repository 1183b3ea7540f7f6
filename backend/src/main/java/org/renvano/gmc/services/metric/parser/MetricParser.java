package org.renvano.gmc.services.metric.parser;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.ignite.internal.util.typedef.F;

import org.renvano.control.agent.dto.metric.MetricResponse;
import org.renvano.control.agent.dto.metric.MetricSchema;
import org.renvano.control.agent.dto.metric.MetricSchemaItem;
import org.renvano.control.agent.dto.metric.MetricType;
import org.renvano.control.agent.dto.metric.VarIntReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.renvano.control.agent.dto.metric.MetricType.BOOLEAN;
import static org.renvano.control.agent.dto.metric.MetricType.DOUBLE;
import static org.renvano.control.agent.dto.metric.MetricType.HISTOGRAM;
import static org.renvano.control.agent.dto.metric.MetricType.HIT_RATE;
import static org.renvano.control.agent.dto.metric.MetricType.INT;
import static org.renvano.control.agent.dto.metric.MetricType.LONG;
import static org.renvano.gmc.common.Utils.matchMetricTemplate;
import static org.renvano.gmc.utils.ExceptionUtils.doSafe;

/**
 * Parse metric response from control-center agent and convert it to metrics.
 */
public class MetricParser {
    /** Bound key under which the histogram's infinite bucket is stored. */
    public static final long INF_HISTOGRAM_BOUND = 0;

    /** Logger. */
    private static final Logger log = LoggerFactory.getLogger(MetricParser.class);

    /** Metric responses. */
    private final Collection<MetricResponseV2> responses;

    /**
     * Generated metrics. Note that we couldn't directly iterate over metrics.
     * Because we would need to know metric types before, i.e. {@code MetricType.HISTOGRAM}. And there we would rather
     * iterate over schema. But to parse data we need created metric objects.
     * So that is why we need to collect metrics first, and then send it to each subscriber.
     */
    private final Metrics metrics;
    /** List of templates that needs to be collected. */
    private final Collection<String> enabledTemplates;

    /**
     * @param clusterId Cluster ID.
     * @param ts Response creation time.
     * @param responses Response list.
     */
    public MetricParser(UUID clusterId, long ts, Collection<MetricResponseV2> responses,
        Collection<String> enabledTemplates) {
        this.responses = responses;
        this.metrics = new Metrics(clusterId, ts);
        this.enabledTemplates = enabledTemplates;
    }

    /** Gets the schema of a response. */
    private MetricSchema schema(MetricResponse res) {
        MetricSchema schema = res.schema();
        if (schema == null)
            throw new IllegalStateException("Failed to parse metrics. Data is empty.");

        return schema;
    }

    /** Gets a reader positioned at the data of a response. */
    private VarIntReader data(MetricResponse res) {
        int off = res.dataOffset();
        if (off == -1)
            throw new IllegalStateException("Failed to parse metrics. Data is empty.");

        VarIntReader data = new VarIntReader(res.body());
        data.position(off);

        return data;
    }

    /** Parses all responses, skipping packets that fail to parse. */
    public Metrics collectMetrics() {
        for (MetricResponseV2 response : responses)
            doSafe(() -> collectMetrics(response), e -> log.warn("Failed to parse metrics packet", e));

        return metrics;
    }

    /** Parses a single response. */
    private void collectMetrics(MetricResponseV2 res) {
        String consistentId = res.getConsistentId();

        MetricSchemaV2 schema = res.getSchema();

        VarIntReader data = res.getData();

        boolean schemaOnly = res.getDataSize() == 0;

        // schema -> registry schema -> schema item.
        for (MetricSchemaItem item : schema.getItems()) {
            short idx = item.index();

            MetricRegistrySchemaV2 regSchema = schema.getRegistrySchemas().get(idx);

            List<MetricRegistrySchemaItemV2> regItems = regSchema.getItems();

            for (MetricRegistrySchemaItemV2 regItem : regItems) {
                String name = item.prefix() + "." + regItem.name();
                MetricType type = MetricType.findByType(regItem.metricType().type());

                // Add schema description.
                addMetricDescription(name, type, regItem.description());

                // If there is no data only schema is needed.
                if (schemaOnly)
                    continue;

                try {
                    if (type == BOOLEAN) {
                        int val = data.getBoolean() ? 1 : 0;

                        addSimpleMetric(name, consistentId, val);
                    }
                    else if (type == LONG) {
                        long val = data.getVarLong();

                        addSimpleMetric(name, consistentId, val);
                    }
                    else if (type == INT) {
                        int val = data.getVarInt();

                        addSimpleMetric(name, consistentId, val);
                    }
                    else if (type == DOUBLE) {
                        double val = data.getDouble();

                        addSimpleMetric(name, consistentId, val);
                    }
                    else if (type == HIT_RATE) {
                        data.getVarLong();

                        long val = data.getVarLong();

                        addSimpleMetric(name, consistentId, val);
                    }
                    else if (type == HISTOGRAM) {
                        int pairCnt = data.getVarInt();

                        Map<Long, Number> boundValues = new HashMap<>();

                        for (int i = 0; i < pairCnt; i++) {
                            long bound = data.getVarLong();
                            long val = data.getVarLong();

                            boundValues.put(bound, val);
                        }

                        long infVal = data.getVarLong();

                        boundValues.put(INF_HISTOGRAM_BOUND, infVal);

                        addHistogramMetric(name, consistentId, boundValues);
                    }
                    else {
                        log.warn("Unknown metric type [metric=" + name + ", type=" + type + "]");
                        log.warn(
                            "You are using an outdated version of RenvaNo Control Center, please download the latest version");
                    }
                }
                catch (Exception ex) {
                    log.warn("Failed to parse metric [metric=" + name + ", type=" + type + "]", ex);
                }
            }
        }
    }

    /**
     * @param metricName Metric name.
     * @param type Metric type.
     * @param description Metric description.
     */
    private void addMetricDescription(String metricName, MetricType type, String description) {
        metrics.addMetricDescription(metricName, type, true, description);
    }

    /** Adds a simple metric if it is enabled. */
    private void addSimpleMetric(String metricName, String consistentId, Number val) {
        if (isMetricEnabled(metricName))
            metrics.addSimpleMetric(metricName, consistentId, val);
    }

    /** Adds a histogram metric if it is enabled. */
    private void addHistogramMetric(String metricName, String consistentId, Map<Long, Number> values) {
        if (isMetricEnabled(metricName))
            metrics.addHistogramMetric(metricName, consistentId, values);
    }

    /**
     * Check that incoming metric matches any of wildcard templates.
     */
    private boolean isMetricEnabled(String metricName) {
        if (F.isEmpty(enabledTemplates))
            return true;

        for (String template : enabledTemplates)
            if (matchMetricTemplate(metricName, template))
                return true;

        return false;
    }
}
