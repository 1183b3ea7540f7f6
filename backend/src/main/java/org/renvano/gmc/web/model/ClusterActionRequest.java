package org.renvano.gmc.web.model;

import java.util.Collection;
import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Action request for a cluster, sent by a user and forwarded to the cluster's agent.
 */
@Data
@Accessors(chain = true)
public class ClusterActionRequest {
    /** Request id. */
    private UUID id;

    /** Action name, e.g. {@code QueryActions.executeSqlQuery}. */
    private String action;

    /** Action argument. */
    private Object argument;

    /** Ids of the nodes to run the action on, all nodes if empty. */
    private Collection<UUID> nodeIds;

    /** Cluster security session id. */
    private String sessionId;

    /** Cluster credentials. */
    private SecurityCredentialsRequest credentials;
}
