package org.renvano.gmc.query.dto;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * STOMP subscription watching a query session.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class QueryWatcher {
    /** Cluster id. */
    private UUID clusterId;

    /** Global query id. */
    private String globalQueryId;

    /** Subscription id. */
    private String subscriptionId;
}
