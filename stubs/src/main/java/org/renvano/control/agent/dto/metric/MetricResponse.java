/*
 * Replaces the control-center agent's metric packet (org.renvano.control.agent.dto.metric.MetricResponse,
 * agent DTO library, not served by any registry). Called members only.
 */
package org.renvano.control.agent.dto.metric;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Metric packet as sent by an agent. Little-endian header: head (int), version (short), timestamp (long),
 * schema version (int), schema offset (int), schema size (int), data offset (int), data size (int).
 */
public class MetricResponse {
    /** Position of the schema offset in the header. */
    private static final int SCHEMA_OFF_POS = 18;

    /** Packet bytes. */
    private final byte[] body;

    /**
     * @param body Packet bytes.
     */
    public MetricResponse(byte[] body) {
        this.body = body;
    }

    /**
     * @return Packet bytes.
     */
    public byte[] body() {
        return body;
    }

    /**
     * @return Schema of the packet or {@code null} if the packet has none.
     */
    public MetricSchema schema() {
        ByteBuffer buf = header();

        int off = buf.getInt(SCHEMA_OFF_POS);
        int size = buf.getInt(SCHEMA_OFF_POS + 4);

        return size == 0 ? null : new MetricSchema(Arrays.copyOfRange(body, off, off + size));
    }

    /**
     * @return Offset of the metric data or {@code -1} if the packet has no data.
     */
    public int dataOffset() {
        ByteBuffer buf = header();

        return buf.getInt(SCHEMA_OFF_POS + 12) == 0 ? -1 : buf.getInt(SCHEMA_OFF_POS + 8);
    }

    /**
     * @return Little-endian view of the packet.
     */
    private ByteBuffer header() {
        return ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
    }
}
