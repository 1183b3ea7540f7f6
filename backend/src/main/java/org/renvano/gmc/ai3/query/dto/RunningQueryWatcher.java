package org.renvano.gmc.ai3.query.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * STOMP subscription watching a running query.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RunningQueryWatcher {
    /** Subscription id. */
    private String subscriptionId;
}
