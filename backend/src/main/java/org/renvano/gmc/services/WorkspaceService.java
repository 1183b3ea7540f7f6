package org.renvano.gmc.services;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.db.EntityAlreadyExistsException;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.dto.workspace.Workspace;
import org.renvano.gmc.dto.workspace.WorkspaceGroup;
import org.renvano.gmc.dto.workspace.WorkspaceKey;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.repositories.WorkspaceGroupRepository;
import org.renvano.gmc.repositories.WorkspaceRepository;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Service
@RequiredArgsConstructor
public class WorkspaceService {
    /** */
    private final TransactionTemplate txTemplate;

    /** */
    private final WorkspaceRepository workspaceRepo;

    /** */
    private final WorkspaceGroupRepository grpRepo;

    /** */
    private final WorkspaceGroupMessagingService messagingSrvc;

    /**
     * @param workspace Workspace for saving.
     */
    @Transactional
    public void create(Workspace workspace) {
        WorkspaceKey key = workspace.key();

        if (workspaceRepo.existsById(key))
            throw new EntityAlreadyExistsException(GmcMessageSource.message("err.workspace-already-exists", key.getId()));

        workspaceRepo.save(key, workspace);
    }

    /**
     * @param workspace Workspace for saving
     * @param grpId Workspace group id
     */
    public void create(Workspace workspace, UUID grpId) {
        // Workspace creation and group update run in one transaction.
        txTemplate.executeWithoutResult(state -> {
            create(workspace);

            WorkspaceKey key = new WorkspaceKey(grpId, workspace.getAccountId());
            // Update workspace group with the created workspace
            WorkspaceGroup grp = grpRepo.findById(key)
                .orElseThrow(() -> new EntityNotFoundException(GmcMessageSource.message("err.workspace-group-not-found", grpId, workspace.getAccountId())));

            grp.getWorkspaceIds().add(workspace.getId());

            grpRepo.save(key, grp);
        });

        messagingSrvc.sendGroups(workspace.getAccountId());
    }

    /**
     * Update workspace.
     *
     * @param workspace Workspace with new changes.
     */
    @Transactional
    public void update(Workspace workspace) {
        WorkspaceKey key = workspace.key();

        if (workspaceRepo.findById(key).isPresent())
            workspaceRepo.save(key, workspace);
        else
            throw new EntityNotFoundException(GmcMessageSource.message("err.workspace-not-found", key.getId(), key.getAccountId()));
    }

    /**
     * @param id Workspace id.
     * @param accId account identifier.
     * @return Workspace data.
     */
    public Workspace findByIdAndAccountId(UUID id, UUID accId) {
        return workspaceRepo.findById(new WorkspaceKey(id, accId))
            .orElseThrow(() -> new EntityNotFoundException(GmcMessageSource.message("err.workspace-not-found", id, accId)));
    }

    /**
     * Find all workspaces by accountId.
     *
     * @param accId Account id.
     * @return The list of workspaces.
     */
    public List<Workspace> findAllByAccountId(UUID accId) {
        return workspaceRepo.findAllByAccountId(accId);
    }

    /**
     * Delete workspace by id.
     *
     * @param id Workspace id.
     * @param accId account identifier.
     */
    @Transactional
    public void delete(UUID id, UUID accId) {
        Workspace workspace = findByIdAndAccountId(id, accId);

        workspaceRepo.deleteById(workspace.key());

        List<WorkspaceGroup> groups = grpRepo.findByAccountId(accId);

        groups.stream()
            .filter(g -> g.getWorkspaceIds().contains(id))
            .forEach(g -> deleteWorkspaceFromGroup(id, g));
    }

    /**
     * @param ids Workspace ids.
     * @param accId account identifier.
     */
    @Transactional
    public void delete(Set<UUID> ids, UUID accId) {
        Set<WorkspaceKey> sortedKeys = ids.stream()
            .map(id -> new WorkspaceKey(id, accId))
            .collect(Collectors.toCollection(TreeSet::new));

        boolean isAllWorkspacesHasCorrectAccountId = StreamSupport.stream(workspaceRepo.findAllById(sortedKeys).spliterator(), false)
            .allMatch(w -> accId.equals(w.getAccountId()));

        if (!isAllWorkspacesHasCorrectAccountId)
            throw new EntityNotFoundException(GmcMessageSource.message("err.workspace-not-found-by-ids-and-account-id", ids, accId));

        // Keys are processed in sorted order.
        sortedKeys.forEach(key -> delete(key.getId(), key.getAccountId()));
    }

    /**
     * @param id Workspace id to delete from group
     * @param grp workspace group
     */
    private void deleteWorkspaceFromGroup(UUID id, WorkspaceGroup grp) {
        if (grp != null) {
            grp.getWorkspaceIds().remove(id);

            grpRepo.save(grp.key(), grp);
        }
    }
}
