/*
 * Ignite-backed repository for workspace templates in WorkspaceTemplateCache, keyed by UUID, with
 * derived lookups scoped by account.
 */
package org.renvano.gmc.repositories;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.workspace.WorkspaceTemplate;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "WorkspaceTemplateCache", igniteInstance = "USERS_IGNITE")
public interface WorkspaceTemplateRepository extends GccRepository<WorkspaceTemplate, UUID> {
    /**
     * Returns templates whose accountId is null together with those of the given account.
     */
    List<WorkspaceTemplate> findByAccountIdIsNullOrAccountId(UUID accountId);

    /**
     * Name comparison ignores case, so Default and default find the same template.
     */
    Optional<WorkspaceTemplate> findByAccountIdAndNameIgnoreCase(UUID accountId, String name);

    Optional<WorkspaceTemplate> findByIdAndAccountId(UUID id, UUID accountId);

}
