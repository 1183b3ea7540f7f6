package org.renvano.gmc.web.mapper;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.dto.tracing.Span;
import org.renvano.gmc.dto.tracing.Trace;

/**
 * Builds traces from their spans.
 */
public final class TraceMapper {
    /** */
    private TraceMapper() {
        // No-op.
    }

    /**
     * @param clusterId Cluster id.
     * @param spans Spans of one trace (not empty).
     * @return Trace: completed if its root span (the one without parent) is among the spans.
     */
    public static Trace spansToTrace(UUID clusterId, List<Span> spans) {
        Span root = spans.stream().filter(s -> F.isEmpty(s.getParentId())).findFirst().orElse(null);
        Span head = root != null ? root : spans.get(0);

        long start = spans.stream().mapToLong(Span::getStartTimestamp).min().orElse(0L);
        long end = spans.stream().mapToLong(Span::getEndTimestamp).max().orElse(0L);

        Trace trace = new Trace(
            head.getTraceId(),
            head.getName(),
            head.getScope(),
            start,
            end,
            root != null ? end - start : 0L,
            clusterId,
            root != null,
            0,
            new HashMap<>(),
            root != null && root.getTags() != null ? new HashMap<>(root.getTags()) : new HashMap<>()
        );

        spans.forEach(trace::addSpan);

        return trace;
    }
}
