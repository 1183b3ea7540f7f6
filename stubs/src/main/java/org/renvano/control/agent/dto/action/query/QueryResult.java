/*
 * Replaces the control-center agent's query result (org.renvano.control.agent.dto.action.query.QueryResult,
 * agent DTO library, not served by any registry). Called members only.
 */
package org.renvano.control.agent.dto.action.query;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * One page of a query result, as returned by the agent's query actions.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueryResult {
    /** Result columns. */
    private List<QueryField> columns;

    /** Result rows. */
    private List<Object[]> rows;

    /** Whether more pages are available. */
    private boolean hasMore;

    /** Cursor ID to fetch the next page. */
    private String cursorId;

    /** ID of the node that holds the cursor. */
    private String resultNodeId;
}
