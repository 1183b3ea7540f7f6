/*
 * Manages an account's workspace groups and, after each successful create, update or delete,
 * pushes the account's full group list through WorkspaceGroupMessagingService. Creation checks
 * uniqueness of both key and name inside one transaction before saving. Update replaces the stored
 * group wholesale. Deletion removes the group and then the workspaces it listed, through
 * WorkspaceService.
 */
package org.renvano.gmc.services;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.db.EntityAlreadyExistsException;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.dto.workspace.WorkspaceGroup;
import org.renvano.gmc.dto.workspace.WorkspaceKey;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.repositories.WorkspaceGroupRepository;
import org.renvano.gmc.utils.CollectionUtils;
import org.renvano.gmc.web.mapper.WorkspaceGroupMapper;
import org.renvano.gmc.web.model.workspace.WorkspaceGroupResponse;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/** Service to manage workspace groups */
@Service
@RequiredArgsConstructor
public class WorkspaceGroupService {
    /** */
    private final TransactionTemplate txTemplate;

    /** */
    private final WorkspaceService workspaceSrvc;

    /** */
    private final WorkspaceGroupRepository repo;

    /** */
    private final WorkspaceGroupMessagingService messagingSrvc;

    /**
     * @param grp Workspace group
     */
    public void create(WorkspaceGroup grp) {
        WorkspaceKey key = grp.key();

        // Both uniqueness checks and the save share one transaction, so a thrown duplicate error
        // rolls back and skips the notification below.
        txTemplate.executeWithoutResult(state -> {
            if (repo.existsById(key))
                throw new EntityAlreadyExistsException(GmcMessageSource.message("err.workspace-group-already-exists", key.getId()));

            // Names only need to be unique within the same account.
            Optional<WorkspaceGroup> existingGrpByName = repo.findByNameAndAccountId(grp.getName(), grp.getAccountId());

            if (existingGrpByName.isPresent())
                throw new EntityAlreadyExistsException(GmcMessageSource.message("err.workspace-group-already-exists-by-name", grp.getName()));

            repo.save(key, grp);
        });

        messagingSrvc.sendGroups(grp.getAccountId());
    }

    /**
     * @param grp Group for update. Must have id
     */
    public void update(WorkspaceGroup grp) {
        WorkspaceKey key = grp.key();

        // The stored group is replaced outright by the given one, with nothing merged from oldGrp;
        // the not-found message is passed for a key that is missing.
        repo.update(
            key,
            oldGrp -> grp,
            GmcMessageSource.message("err.workspace-group-not-found", key.getId(), key.getAccountId())
        );

        // The notification goes to the key's account, which comes from the given group.
        messagingSrvc.sendGroups(key.getAccountId());
    }

    /**
     * @param name Workspace group name
     * @param accId account ID
     * @return workspace group
     */
    public WorkspaceGroup findByNameAndAccountId(String name, UUID accId) {
        return repo.findByNameAndAccountId(name, accId)
            .orElseThrow(() -> new EntityNotFoundException(GmcMessageSource.message("err.workspace-group-not-found-by-name", name)));
    }

    /**
     * @param grpId Workspace group ID
     * @param accId account ID
     */
    public void delete(UUID grpId, UUID accId) {
        WorkspaceKey key = new WorkspaceKey(grpId, accId);

        // A null result means no group existed under this id and account.
        WorkspaceGroup grp = repo.deleteAndGetById(key);

        if (grp == null)
            throw new EntityNotFoundException(GmcMessageSource.message("err.workspace-group-not-found", grpId, accId));

        // The workspaces are deleted only after the group is gone, so WorkspaceService's
        // per-workspace cleanup no longer finds this group among the account's groups.
        workspaceSrvc.delete(grp.getWorkspaceIds(), accId);

        messagingSrvc.sendGroups(accId);
    }

    /**
     * @param accId Account identifier.
     * @return List of workspaces groups.
     */
    public List<WorkspaceGroupResponse> findWorkspaceGroups(UUID accId) {
        // Gives the same mapped list that sendGroups pushes to the account.
        return CollectionUtils.mapToList(repo.findByAccountId(accId), WorkspaceGroupMapper::from);
    }
}
