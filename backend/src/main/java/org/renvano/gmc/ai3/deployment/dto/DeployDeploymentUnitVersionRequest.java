package org.renvano.gmc.ai3.deployment.dto;

import java.util.List;

import org.apache.ignite.rest.client.model.DeployMode;

/**
 * Request to deploy a version of a unit.
 *
 * @param unitVersion Version to deploy as.
 * @param deploymentMode Deployment mode.
 * @param initialNodes Nodes to deploy to, for a mode other than {@code ALL}.
 */
public record DeployDeploymentUnitVersionRequest(String unitVersion, DeployMode deploymentMode, List<String> initialNodes) {
}
