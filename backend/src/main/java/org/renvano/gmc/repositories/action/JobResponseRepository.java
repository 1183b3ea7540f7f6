package org.renvano.gmc.repositories.action;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.Query;
import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.action.JobResponse;
import org.renvano.gmc.springdata.GccRepository;

/**
 * Repository to access for entity {@link JobResponse} by Ignite Spring.
 */
@RepositoryConfig(cacheName = "JobResponseCache", igniteInstance = "USERS_IGNITE")
public interface JobResponseRepository extends GccRepository<JobResponse, UUID> {
    /** @return IDs of JobResponse with given request ID. */
    @Query("SELECT ID FROM JobResponse WHERE requestId = $1")
    List<UUID> findIdsByRequestId(UUID requestId);

    /** Deletes responses with given request id. */
    void deleteByRequestId(UUID requestId);

    /** @return List of JobResponse with given request ID. */
    List<JobResponse> findByRequestId(UUID requestId);
}
