package org.renvano.gmc.web.mapper;

import java.util.UUID;

import org.renvano.gmc.dto.tracing.Span;

/**
 * Prepares spans of the agent for storing.
 */
public final class SpanMapper {
    /** */
    private SpanMapper() {
        // No-op.
    }

    /**
     * @param clusterId Cluster id.
     * @param span Span of the agent.
     * @return Span with the cluster id and the textual event node id set.
     */
    public static Span transform(UUID clusterId, Span span) {
        return span
            .setClusterId(clusterId)
            .setStringEventNodeId(span.getEventNodeId() == null ? null : span.getEventNodeId().toString());
    }
}
