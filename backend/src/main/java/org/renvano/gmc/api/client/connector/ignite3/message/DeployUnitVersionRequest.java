package org.renvano.gmc.api.client.connector.ignite3.message;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

/**
 * Deploy unit version request.
 *
 * @param unitName Unit name.
 * @param unitVersion Unit version.
 * @param artifacts Deployment artifacts.
 * @param deploymentMode Deployment mode.
 * @param initialNodes Initial nodes.
 */
public record DeployUnitVersionRequest(
  @NotBlank String unitName,
  @NotBlank String unitVersion,
  @NotEmpty List<Artifact> artifacts,
  @NotBlank String deploymentMode,
  List<String> initialNodes
) {
}
