package org.renvano.gmc.dto.export;

import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.renvano.gmc.dto.action.ActionStatus;

/**
 * Status of a query result export.
 */
@Data
@NoArgsConstructor
public class QueryExportExecutionStatus {
    /** Export (action request) id. */
    private UUID requestId;

    /** Id of the resource with the exported result, once completed. */
    private String resourceId;

    /** Error message, if failed. */
    private String errorMessage;

    /** Status. */
    private ActionStatus status;

    /**
     * @param requestId Export id.
     * @param status Status.
     */
    public QueryExportExecutionStatus(UUID requestId, ActionStatus status) {
        this.requestId = requestId;
        this.status = status;
    }

    /**
     * @param requestId Export id.
     * @param errorMessage Error message.
     * @param status Status.
     */
    public QueryExportExecutionStatus(UUID requestId, String errorMessage, ActionStatus status) {
        this(requestId, status);

        this.errorMessage = errorMessage;
    }

    /**
     * @param resourceId Id of the resource with the result.
     * @param requestId Export id.
     * @param status Status.
     */
    public QueryExportExecutionStatus(String resourceId, UUID requestId, ActionStatus status) {
        this(requestId, status);

        this.resourceId = resourceId;
    }
}
