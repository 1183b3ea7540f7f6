package org.renvano.gmc.ai3.deployment.dto;

import java.util.List;

import lombok.Data;
import org.renvano.gmc.api.client.connector.ignite3.message.Artifact;

/**
 * Request to change the artifacts of the draft version.
 */
@Data
public class UpdateDeploymentUnitVersionRequest {
    /** Artifacts. */
    private List<Artifact> artifacts;
}
