package org.renvano.gmc.dto.workspace;

import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Workspace template as exchanged with the UI.
 */
@Data
@Accessors(chain = true)
public class WorkspaceTemplateDto {
    /** Id. */
    private UUID id;

    /** Name. */
    private String name;

    /** {@code true} for a template of an account, {@code false} for a predefined one. */
    private boolean custom;

    /** Description. */
    private String help;

    /** Json representation. */
    private String jsonModel;
}
