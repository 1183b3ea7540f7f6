package org.renvano.gmc.web.model.alert;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.dto.alert.ConditionType;

/**
 * Alert condition on a metric: the metric template compared with a threshold.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = ClusterMetricCondition.class, name = "CLUSTER"),
    @JsonSubTypes.Type(value = NodeMetricCondition.class, name = "NODE"),
    @JsonSubTypes.Type(value = CacheMetricCondition.class, name = "CACHE")
})
public abstract class MetricCondition {
    /** Metric name template. */
    @NotBlank
    private String template;

    /** Comparison. */
    @NotNull
    private ConditionType conditionType;

    /** Threshold. */
    @NotNull
    private Number thresholdValue;

    /** @return Metric name template. */
    public String getTemplate() {
        return template;
    }

    /**
     * @param template Metric name template.
     * @return {@code this} for chaining.
     */
    public MetricCondition setTemplate(String template) {
        this.template = template;

        return this;
    }

    /** @return Comparison. */
    public ConditionType getConditionType() {
        return conditionType;
    }

    /**
     * @param conditionType Comparison.
     * @return {@code this} for chaining.
     */
    public MetricCondition setConditionType(ConditionType conditionType) {
        this.conditionType = conditionType;

        return this;
    }

    /** @return Threshold. */
    public Number getThresholdValue() {
        return thresholdValue;
    }

    /**
     * @param thresholdValue Threshold.
     * @return {@code this} for chaining.
     */
    public MetricCondition setThresholdValue(Number thresholdValue) {
        this.thresholdValue = thresholdValue;

        return this;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(MetricCondition.class, this);
    }
}
