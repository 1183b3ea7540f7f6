package org.renvano.gmc.web.model.workspace;

import java.util.LinkedHashSet;
import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Workspace group as shown in the UI.
 */
@Data
@Accessors(chain = true)
public class WorkspaceGroupResponse {
    /** Group id. */
    private UUID id;

    /** Group name. */
    private String name;

    /** Ids of the workspaces of the group, in their order. */
    private LinkedHashSet<UUID> workspaceIds;
}
