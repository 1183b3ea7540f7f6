package org.renvano.gmc.ai3.deployment.dto;

import java.util.UUID;

import lombok.Data;

/**
 * Request to create a deployment unit (as a draft version).
 */
@Data
public class CreateDeploymentUnitRequest {
    /** Unit id. */
    private UUID unitId = UUID.randomUUID();

    /** Unit name. */
    private String name;
}
