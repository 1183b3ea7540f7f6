package org.renvano.gmc.dto.tracing;

import java.util.UUID;

import com.querydsl.core.types.Predicate;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * STOMP subscription watching traces that match a filter.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TraceFilterWatcher {
    /** Subscription id. */
    private String id;

    /** Filter id. */
    private String filterId;

    /** Cluster id. */
    private UUID clusterId;

    /** Trace filter. */
    private Predicate predicate;
}
