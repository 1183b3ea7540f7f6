/*
 * Request body that carries a compute job's new priority, with chained Lombok accessors.
 */
package org.renvano.gmc.connector.ignite3.compute.dto;

import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ComputeUpdateComputeJobPriorityRequest {
    @NotNull
    private int priority;
}
