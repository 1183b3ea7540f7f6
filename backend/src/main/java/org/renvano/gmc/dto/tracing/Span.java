package org.renvano.gmc.dto.tracing;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Data;
import lombok.experimental.Accessors;
import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Tracing span reported by the agent.
 */
@Data
@Accessors(chain = true)
public class Span {
    /** Trace id. */
    private String traceId;

    /** Span id. */
    private String spanId;

    /** Parent span id, empty for the root span. */
    private String parentId;

    /** Cluster id. */
    private UUID clusterId;

    /** Span name. */
    private String name;

    /** Span scope. */
    private String scope;

    /** Id of the node the event happened on. */
    private UUID eventNodeId;

    /** Id of the node the event happened on, as string. */
    private String stringEventNodeId;

    /** Consistent id of the node the event happened on. */
    private String eventNodeConsistentId;

    /** Consistent id of the node that recorded the span. */
    private String nodeConsistentId;

    /** Start time in milliseconds. */
    private long startTimestamp;

    /** End time in milliseconds. */
    private long endTimestamp;

    /** Duration in milliseconds. */
    private long duration;

    /** Tags. */
    private Map<String, String> tags;

    /** Annotations. */
    private List<Annotation> annotations;

    /**
     * @return Key of the span.
     */
    @JsonIgnore
    public SpanId getId() {
        return new SpanId(spanId, traceId);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(Span.class, this);
    }
}
