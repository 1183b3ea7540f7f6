package org.renvano.gmc.services.metric.parser;

import java.util.UUID;

import lombok.Getter;
import lombok.experimental.SuperBuilder;
import org.renvano.control.agent.dto.metric.VarIntReader;

/** Deserialized metric packet of one node. */
@Getter
@SuperBuilder
public class MetricResponseV2 {
    /** Protocol version. */
    private final short protocolVersion;

    /** Packet creation time. */
    private final long timestamp;

    /** Schema version. */
    private final int schemaVer;

    /** Size of the metric data in bytes, {@code 0} if the packet holds the schema only. */
    private final int dataSize;

    /** Cluster ID. */
    private final UUID clusterId;

    /** Cluster user tag. */
    private final String userTag;

    /** Consistent ID of the node. */
    private final String consistentId;

    /** Metric schema. */
    private final MetricSchemaV2 schema;

    /** Reader of the metric data. */
    private final VarIntReader data;
}
