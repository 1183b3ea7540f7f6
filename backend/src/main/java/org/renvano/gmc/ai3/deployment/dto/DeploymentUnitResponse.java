package org.renvano.gmc.ai3.deployment.dto;

import java.util.List;
import java.util.UUID;

import org.renvano.gmc.api.client.connector.ignite3.message.Artifact;

/**
 * Deployment unit with its versions, as shown in the UI.
 *
 * @param unitId Unit id.
 * @param unitName Unit name.
 * @param versions Versions.
 */
public record DeploymentUnitResponse(UUID unitId, String unitName, List<DeploymentUnitVersionResponse> versions) {
    /**
     * Version of a deployment unit.
     *
     * @param versionId Version id.
     * @param version Version, {@code null} for the draft.
     * @param createdAt Creation time.
     * @param status Status.
     * @param deployedAt Deployment time.
     * @param initialNodes Initial nodes.
     * @param artifacts Artifacts.
     */
    public record DeploymentUnitVersionResponse(
        UUID versionId,
        String version,
        Long createdAt,
        String status,
        Long deployedAt,
        List<String> initialNodes,
        List<Artifact> artifacts
    ) {
    }
}
