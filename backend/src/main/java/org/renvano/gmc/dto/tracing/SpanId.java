/*
 * Identifies a span by span id and trace id; Lombok's @Data builds equality and hash from both
 * fields, and the comparator orders by trace id before span id.
 */
package org.renvano.gmc.dto.tracing;

import java.io.Serializable;
import java.util.Comparator;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Key of a span.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SpanId implements Comparable<SpanId>, Serializable {
    /** */
    private static final long serialVersionUID = 0L;

    /** Comparator. */
    private static final Comparator<SpanId> COMPARATOR =
        Comparator.comparing(SpanId::getTraceId).thenComparing(SpanId::getSpanId);

    /** Span id. */
    private String spanId;

    /** Trace id. */
    private String traceId;

    /** {@inheritDoc} */
    @Override public int compareTo(SpanId o) {
        // Trace ids are compared first, so spans of one trace sort together: (b, t1) sorts before
        // (a, t2). Both fields must be non-null.
        return COMPARATOR.compare(this, o);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        // The text lists each declared field.
        return S.toString(SpanId.class, this);
    }
}
