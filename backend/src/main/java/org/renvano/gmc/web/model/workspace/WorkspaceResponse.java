/*
 * Response bean holding a workspace identifier and its JSON model. Lombok @Data generates the
 * accessors, equals and hashCode, and @Accessors(chain = true) makes the generated setters return
 * this.
 */
package org.renvano.gmc.web.model.workspace;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Representation of the object holding workspace data.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class WorkspaceResponse {
    /** Workspace identifier. */
    @NotNull
    @NotEmpty
    private UUID id;

    /** Configured JSON model. */
    @NotNull
    @NotEmpty
    private String jsonModel;

    @Override public String toString() {
        return S.toString(WorkspaceResponse.class, this);
    }
}
