package org.renvano.gmc.web.model.workspace;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Representation of the object holding request data to create workspace group.
 */
public class WorkspaceGroupCreateRequest extends WorkspaceGroupUpdateRequest {
    /** Workspace group identifier. */
    @NotNull private UUID id;

    /**
     * @return Workspace group id.
     */
    public UUID getId() {
        return id;
    }

    /**
     * Setter for workspace group id.
     *
     * @param id Workspace group id to set.
     */
    public WorkspaceGroupCreateRequest setId(UUID id) {
        this.id = id;
        return this;
    }

    @Override public String toString() {
        return S.toString(WorkspaceGroupCreateRequest.class, this);
    }
}
