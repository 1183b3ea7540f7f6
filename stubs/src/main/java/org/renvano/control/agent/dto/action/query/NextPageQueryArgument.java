/*
 * Replaces the control-center agent's action argument
 * (org.renvano.control.agent.dto.action.query.NextPageQueryArgument, agent DTO library, not served by any registry).
 * Called members only.
 */
package org.renvano.control.agent.dto.action.query;

import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Argument of the agent action "QueryActions.nextPage".
 */
@Data
@Accessors(chain = true)
public class NextPageQueryArgument {
    /** Query ID. */
    private String queryId;

    /** Cursor ID. */
    private String cursorId;

    /** ID of the node that holds the cursor. */
    private UUID targetNodeId;

    /** Page size. */
    private int pageSize;
}
