/*
 * A metric registry schema item that also carries a free-text description next to the inherited
 * name and type. The description may be null, since BinaryMetricMapper builds these items with a
 * null description.
 */
package org.renvano.gmc.services.metric.parser;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.control.agent.dto.metric.MetricRegistrySchemaItem;
import org.renvano.control.agent.dto.metric.MetricType;
import org.jetbrains.annotations.NotNull;

/** Metric registry schema item. */
public class MetricRegistrySchemaItemV2 extends MetricRegistrySchemaItem {
    /** Description. */
    private final String description;

    /**
     * Creates new schema item instance.
     *
     * @param name Metric name.
     */
    public MetricRegistrySchemaItemV2(@NotNull String name, MetricType metricType, String description) {
        super(name, metricType);

        this.description = description;
    }

    /**
     * @return description.
     */
    public String description() {
        return description;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        // The printed form adds the description to the fields that the parent's toString prints.
        return S.toString(MetricRegistrySchemaItemV2.class, this, super.toString());
    }
}
