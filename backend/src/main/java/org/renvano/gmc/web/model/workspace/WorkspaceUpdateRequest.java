package org.renvano.gmc.web.model.workspace;

import jakarta.validation.constraints.NotEmpty;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Representation of the object holding request data to update workspace.
 */
public class WorkspaceUpdateRequest {
    /** Configured JSON model. */
    @NotEmpty
    private String jsonMdl;

    /**
     * @return Configured JSON model.
     */
    public String getJsonModel() {
        return jsonMdl;
    }

    /**
     * Setter for configured JSON model.
     *
     * @param jsonMdl JSON model to set.
     */
    public WorkspaceUpdateRequest setJsonModel(String jsonMdl) {
        this.jsonMdl = jsonMdl;
        return this;
    }

    @Override public String toString() {
        return S.toString(WorkspaceUpdateRequest.class, this);
    }
}
