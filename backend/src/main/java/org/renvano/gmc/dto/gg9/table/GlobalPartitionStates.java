/*
 * Request wrapper holding a list of global partition states.
 */
package org.renvano.gmc.dto.gg9.table;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class GlobalPartitionStates {
    /**
     * Validation cascades into each element; a null list fails, while an empty list passes.
     */
    @Valid @NotNull
    private List<GlobalPartitionState> states;
}
