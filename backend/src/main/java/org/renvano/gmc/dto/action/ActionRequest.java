package org.renvano.gmc.dto.action;

import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Action request sent by a user to a cluster, kept while the action runs.
 */
@Data
@Accessors(chain = true)
public class ActionRequest {
    /** Request id. */
    private UUID id;

    /** Cluster id. */
    private UUID clusterId;

    /** Id of the account that sent the request. */
    private UUID accountId;

    /** HTTP session id of the sender. */
    private String httpSessionId;

    /** Action name (the {@code act} column). */
    private String act;

    /** Action argument. */
    private Object argument;

    /** Status. */
    private ActionStatus status;

    /** Creation time in milliseconds. */
    private long timestamp;

    /**
     * @return Action name.
     */
    public String getAction() {
        return act;
    }

    /**
     * @param act Action name.
     * @return {@code this} for chaining.
     */
    public ActionRequest setAction(String act) {
        this.act = act;

        return this;
    }
}
