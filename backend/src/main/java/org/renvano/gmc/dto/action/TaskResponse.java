package org.renvano.gmc.dto.action;

import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * State of an action's task, sent by the agent.
 */
@Data
@Accessors(chain = true)
public class TaskResponse {
    /** Task id, equal to the action request id. */
    private UUID id;

    /** Task status. */
    private ActionStatus status;

    /** Number of jobs of the task. */
    private int jobCount;
}
