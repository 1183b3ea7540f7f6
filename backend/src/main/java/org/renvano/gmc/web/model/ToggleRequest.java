package org.renvano.gmc.web.model;

import java.util.UUID;

import jakarta.validation.constraints.NotNull;
import lombok.Data;

/**
 * Request to grant or revoke administrator rights.
 */
@Data
public class ToggleRequest {
    /** Account id. */
    @NotNull
    private UUID id;

    /** Whether the account must be an administrator. */
    private boolean admin;
}
