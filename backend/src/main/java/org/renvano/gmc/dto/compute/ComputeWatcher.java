package org.renvano.gmc.dto.compute;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.apache.ignite.lang.IgniteUuid;

/**
 * STOMP subscription watching a task session.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ComputeWatcher {
    /** Task session id. */
    private IgniteUuid id;

    /** Subscription id. */
    private String subscriptionId;

    /** Cluster id. */
    private UUID clusterId;
}
