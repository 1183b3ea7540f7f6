package org.renvano.gmc.repositories;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.workspace.Workspace;
import org.renvano.gmc.dto.workspace.WorkspaceKey;
import org.renvano.gmc.springdata.GccRepository;

/**
 * Ignite-backed repository for workspaces in WorkspaceCache, keyed by WorkspaceKey, with a derived
 * query listing every workspace of one account.
 */
@RepositoryConfig(cacheName = "WorkspaceCache", igniteInstance = "USERS_IGNITE")
public interface WorkspaceRepository extends GccRepository<Workspace, WorkspaceKey> {
    List<Workspace> findAllByAccountId(UUID accountId);
}
