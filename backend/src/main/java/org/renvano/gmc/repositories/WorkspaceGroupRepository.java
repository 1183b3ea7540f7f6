/*
 * Ignite-backed repository for workspace groups in WorkspaceGroupCache, keyed by WorkspaceKey,
 * with derived lookups by account.
 */
package org.renvano.gmc.repositories;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.workspace.WorkspaceGroup;
import org.renvano.gmc.dto.workspace.WorkspaceKey;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "WorkspaceGroupCache", igniteInstance = "USERS_IGNITE")
public interface WorkspaceGroupRepository extends GccRepository<WorkspaceGroup, WorkspaceKey> {

    /**
     * Matches on name within a single account, so the same name under two accounts gives two
     * separate groups.
     */
    Optional<WorkspaceGroup> findByNameAndAccountId(String name, UUID accountId);

    List<WorkspaceGroup> findByAccountId(UUID accountId);

}
