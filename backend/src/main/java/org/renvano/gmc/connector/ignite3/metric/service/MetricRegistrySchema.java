package org.renvano.gmc.connector.ignite3.metric.service;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Schema of one metric registry: metric names and types in the order of their values in the data.
 * Binary form (little-endian): length (int, itself included), then per metric: type byte, name length (int), name.
 */
class MetricRegistrySchema {
    /** Items. */
    private final List<MetricRegistrySchemaItem> items;

    /**
     * @param items Items.
     */
    private MetricRegistrySchema(List<MetricRegistrySchemaItem> items) {
        this.items = items;
    }

    /**
     * @return Binary form.
     */
    byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        for (MetricRegistrySchemaItem item : items) {
            byte[] name = item.name().getBytes(StandardCharsets.UTF_8);

            out.write(item.metricType().type());
            out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(name.length).array());
            out.writeBytes(name);
        }

        byte[] body = out.toByteArray();

        return ByteBuffer.allocate(4 + body.length).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(4 + body.length)
            .put(body)
            .array();
    }

    /**
     * Registry schema builder.
     */
    static class Builder {
        /** Items. */
        private final List<MetricRegistrySchemaItem> items = new ArrayList<>();

        /**
         * @return New builder.
         */
        static Builder newInstance() {
            return new Builder();
        }

        /**
         * @param name Metric name.
         * @param type Metric type.
         * @return This builder.
         */
        Builder add(String name, MetricType type) {
            items.add(new MetricRegistrySchemaItem(name, type));

            return this;
        }

        /**
         * @return Registry schema.
         */
        MetricRegistrySchema build() {
            return new MetricRegistrySchema(List.copyOf(items));
        }
    }
}
