package org.renvano.gmc.ai3.deployment.dto;

import lombok.Data;

/**
 * Request to rename a deployment unit.
 */
@Data
public class UpdateDeploymentUnitRequest {
    /** New unit name. */
    private String name;
}
