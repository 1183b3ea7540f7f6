package org.renvano.gmc.web.model.workspace;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashSet;
import java.util.UUID;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.annotation.MaxInputSize;

/**
 * Representation of the object holding request data to update workspace group.
 */
public class WorkspaceGroupUpdateRequest {
    /** Workspace group name. */
    @NotEmpty
    @MaxInputSize
    private String name;

    /** List of workspace ID. */
    @NotNull
    private LinkedHashSet<UUID> workspaceIds = new LinkedHashSet<>();

    /**
     * @return Workspace group name.
     */
    public String getName() {
        return name;
    }

    /**
     * Setter for workspace group name.
     *
     * @param name Workspace group name to set.
     */
    public WorkspaceGroupUpdateRequest setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * @return Attached workspaces' IDs.
     */
    public LinkedHashSet<UUID> getWorkspaceIds() {
        return workspaceIds;
    }

    /**
     * Setter for attached workspaces' IDs.
     *
     * @param workspaceIds Workspaces' IDs to set.
     */
    public WorkspaceGroupUpdateRequest setWorkspaceIds(LinkedHashSet<UUID> workspaceIds) {
        this.workspaceIds = workspaceIds;
        return this;
    }

    @Override public String toString() {
        return S.toString(WorkspaceGroupUpdateRequest.class, this);
    }
}
