package org.renvano.gmc.web.model;

import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;
import org.renvano.gmc.dto.action.ActionStatus;

/**
 * Action of a user as shown in the UI.
 */
@Data
@Accessors(chain = true)
public class ClusterActionResponse {
    /** Request id. */
    private UUID id;

    /** Cluster id. */
    private UUID clusterId;

    /** Action name. */
    private String action;

    /** Action argument. */
    private Object argument;

    /** Status. */
    private ActionStatus status;

    /** Creation time in milliseconds. */
    private long timestamp;
}
