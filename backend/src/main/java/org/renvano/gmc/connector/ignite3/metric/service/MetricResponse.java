package org.renvano.gmc.connector.ignite3.metric.service;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.Nullable;

/**
 * Binary metric packet of one node as read by Control Center. Little-endian header: packet size (int), protocol
 * version (short), timestamp (long), schema version (int), schema offset (int), schema size (int), data offset (int),
 * data size (int), cluster ID (2 longs), user tag and consistent ID (each: length (int), UTF-8 bytes); then the
 * schema and the data.
 */
class MetricResponse {
    /** Protocol version. */
    private static final short PROTO_VER = 2;

    /** Size of the fixed part of the header. */
    private static final int FIXED_HEADER_SIZE = 4 + 2 + 8 + 4 * 5 + 16;

    /** Packet bytes. */
    private final byte[] body;

    /**
     * @param schemaVer Schema version.
     * @param ts Timestamp.
     * @param clusterId Cluster ID.
     * @param userTag Cluster user tag.
     * @param consistentId Consistent ID (name) of the node.
     * @param schemaSize Schema size.
     * @param dataSize Data size.
     * @param schemaWriter Writes the schema to the packet at the given offset.
     * @param dataWriter Writes the data to the packet at the given offset.
     */
    MetricResponse(int schemaVer, long ts, UUID clusterId, @Nullable String userTag, @Nullable String consistentId,
        int schemaSize, int dataSize, BiConsumer<byte[], Integer> schemaWriter, BiConsumer<byte[], Integer> dataWriter) {
        byte[] tag = userTag == null ? new byte[0] : userTag.getBytes(StandardCharsets.UTF_8);
        byte[] cid = consistentId == null ? new byte[0] : consistentId.getBytes(StandardCharsets.UTF_8);

        int schemaOff = FIXED_HEADER_SIZE + 4 + tag.length + 4 + cid.length;
        int dataOff = schemaOff + schemaSize;

        body = new byte[dataOff + dataSize];

        ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(body.length)
            .putShort(PROTO_VER)
            .putLong(ts)
            .putInt(schemaVer)
            .putInt(schemaOff)
            .putInt(schemaSize)
            .putInt(dataOff)
            .putInt(dataSize)
            .putLong(clusterId.getMostSignificantBits())
            .putLong(clusterId.getLeastSignificantBits())
            .putInt(tag.length)
            .put(tag)
            .putInt(cid.length)
            .put(cid);

        if (schemaSize > 0)
            schemaWriter.accept(body, schemaOff);

        if (dataSize > 0)
            dataWriter.accept(body, dataOff);
    }

    /**
     * @return Packet bytes.
     */
    byte[] body() {
        return body;
    }
}
