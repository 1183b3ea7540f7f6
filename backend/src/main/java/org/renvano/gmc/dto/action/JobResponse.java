package org.renvano.gmc.dto.action;

import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Result of an action's job on one node, sent by the agent.
 */
@Data
@Accessors(chain = true)
public class JobResponse {
    /** Response id. */
    private UUID id = UUID.randomUUID();

    /** Id of the action request. */
    private UUID requestId;

    /** Consistent id of the node that ran the job. */
    private String nodeConsistentId;

    /** Job status. */
    private ActionStatus status;

    /** Job result. */
    private Object result;

    /** Job error. */
    private ResponseError error;

    /** Time of the response in milliseconds. */
    private long timestamp = System.currentTimeMillis();
}
