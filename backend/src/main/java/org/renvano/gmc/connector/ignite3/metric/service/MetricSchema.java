package org.renvano.gmc.connector.ignite3.metric.service;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Metric schema of a node: registry prefixes pointing at registry schemas (shared by registries of one type).
 * Binary form (little-endian): registry schemas count (short), offset of each registry schema (int), items count
 * (short), per item: registry schema index (short), prefix length (int), prefix; then the registry schemas.
 */
class MetricSchema {
    /** Binary form. */
    private final byte[] bytes;

    /**
     * @param bytes Binary form.
     */
    private MetricSchema(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * @return Binary form.
     */
    byte[] toBytes() {
        return bytes;
    }

    /**
     * @return Size of the binary form.
     */
    int length() {
        return bytes.length;
    }

    /**
     * Metric schema builder.
     */
    static class Builder {
        /** Registry schema index by registry type. */
        private final Map<String, Short> idxByType = new HashMap<>();

        /** Registry schemas. */
        private final List<MetricRegistrySchema> regSchemas = new ArrayList<>();

        /** Items. */
        private final List<MetricSchemaItem> items = new ArrayList<>();

        /**
         * @return New builder.
         */
        static Builder newInstance() {
            return new Builder();
        }

        /**
         * @param type Registry type; registries of one type share their schema.
         * @param pref Registry prefix.
         * @param regSchema Registry schema.
         * @return This builder.
         */
        Builder add(String type, String pref, MetricRegistrySchema regSchema) {
            short idx = idxByType.computeIfAbsent(type, t -> {
                regSchemas.add(regSchema);

                return (short)(regSchemas.size() - 1);
            });

            items.add(new MetricSchemaItem(idx, pref));

            return this;
        }

        /**
         * @return Metric schema.
         */
        MetricSchema build() {
            List<byte[]> regBytes = regSchemas.stream().map(MetricRegistrySchema::toBytes).toList();
            List<byte[]> prefixes = items.stream().map(i -> i.pref().getBytes(StandardCharsets.UTF_8)).toList();

            int itemsSize = prefixes.stream().mapToInt(p -> 2 + 4 + p.length).sum();
            int regOff = 2 + 4 * regBytes.size() + 2 + itemsSize;
            int size = regOff + regBytes.stream().mapToInt(b -> b.length).sum();

            ByteBuffer buf = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);

            buf.putShort((short)regBytes.size());

            for (byte[] reg : regBytes) {
                buf.putInt(regOff);

                regOff += reg.length;
            }

            buf.putShort((short)items.size());

            for (int i = 0; i < items.size(); i++) {
                buf.putShort(items.get(i).idx());
                buf.putInt(prefixes.get(i).length);
                buf.put(prefixes.get(i));
            }

            regBytes.forEach(buf::put);

            return new MetricSchema(buf.array());
        }
    }
}
