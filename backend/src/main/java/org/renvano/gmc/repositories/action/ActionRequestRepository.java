package org.renvano.gmc.repositories.action;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.Query;
import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.dto.action.ActionRequest;
import org.renvano.gmc.dto.action.ActionStatus;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.springdata.GccRepository;

/**
 * Repository to access for entity {@link ActionRequest} by Ignite Spring.
 */
@RepositoryConfig(cacheName = "ActionRequestCache", igniteInstance = "USERS_IGNITE")
public interface ActionRequestRepository extends GccRepository<ActionRequest, UUID> {
    /** @return Action request with given ID. */
    default ActionRequest findByRequestId(UUID reqId) {
        return findById(reqId).orElseThrow(() ->
            new EntityNotFoundException(GmcMessageSource.message("err.act-req-not-found-by-id", reqId)));
    }

    /** @return List of action requests for given acc ID. */
    List<ActionRequest> findByAccountId(UUID accountId);

    /** @return List of action requests for given account ID and status. */
    List<ActionRequest> findByAccountIdAndStatus(UUID accountId, ActionStatus status);

    /** @return List of action requests for given cluster ID, status and actions. */
    @Query("SELECT * FROM ActionRequest WHERE clusterId = ? AND status = ? AND act IN (?, ?)")
    List<ActionRequest> findByClusterIdAndStatusAndActionIn(UUID clusterId, ActionStatus status, String act1, String act2);

    /** @return List of action requests for given cluster ID and status. */
    List<ActionRequest> findByClusterIdAndStatus(UUID clusterId, ActionStatus status);

    /** @return List of action requests for given status. */
    List<ActionRequest> findByStatus(ActionStatus status);
}
