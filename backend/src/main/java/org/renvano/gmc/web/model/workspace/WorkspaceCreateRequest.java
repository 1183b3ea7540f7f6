package org.renvano.gmc.web.model.workspace;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Representation of the object holding request data to create workspace.
 */
public class WorkspaceCreateRequest extends WorkspaceUpdateRequest {
    /** Workspace identifier. */
    @NotNull
    private UUID id;

    /**
     * @return Workspace id.
     */
    public UUID getId() {
        return id;
    }

    /**
     * Setter for workspace id.
     *
     * @param id Workspace id to set.
     */
    public WorkspaceCreateRequest setId(UUID id) {
        this.id = id;
        return this;
    }

    @Override public String toString() {
        return S.toString(WorkspaceCreateRequest.class, this);
    }
}
