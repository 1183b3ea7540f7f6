/*
 * Builds the UI response for a workspace group from its id, name and workspace ids.
 */
package org.renvano.gmc.web.mapper;

import java.util.LinkedHashSet;

import org.renvano.gmc.dto.workspace.WorkspaceGroup;
import org.renvano.gmc.web.model.workspace.WorkspaceGroupResponse;

/**
 * Workspace groups mapper.
 */
public final class WorkspaceGroupMapper {
    /** */
    private WorkspaceGroupMapper() {
        // No-op.
    }

    /**
     * @param grp Workspace group.
     * @return Response.
     */
    public static WorkspaceGroupResponse from(WorkspaceGroup grp) {
        // The ids are copied into a new LinkedHashSet, so the response owns its own set and keeps
        // the source iteration order.
        return new WorkspaceGroupResponse()
            .setId(grp.getId())
            .setName(grp.getName())
            .setWorkspaceIds(new LinkedHashSet<>(grp.getWorkspaceIds()));
    }
}
