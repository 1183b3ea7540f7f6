package org.renvano.gmc.repositories.action;

import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.action.TaskResponse;
import org.renvano.gmc.springdata.GccRepository;

/**
 * Repository to access for entity {@link TaskResponse} by Ignite Spring.
 */
@RepositoryConfig(cacheName = "TaskResponseCache", igniteInstance = "USERS_IGNITE")
public interface TaskResponseRepository extends GccRepository<TaskResponse, UUID> {
}
