package org.renvano.gmc.ai3.deployment.dto;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.renvano.gmc.api.client.connector.ignite3.message.Artifact;

/**
 * Version of a code deployment unit of an Ignite 3 cluster.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder(toBuilder = true)
public class DeploymentUnit {
    /** Cluster id. */
    private UUID clusterId;

    /** Unit id. */
    private UUID unitId;

    /** Unit name. */
    private String unitName;

    /** Version id. */
    @Builder.Default
    private UUID versionId = UUID.randomUUID();

    /** Version, {@code null} for the draft. */
    private String version;

    /** Status, a name of {@link DeploymentVersionStatus} or of the cluster's deployment status. */
    private String status;

    /** Creation time in milliseconds. */
    private Long createdAt;

    /** Deployment time in milliseconds. */
    private Long deployedAt;

    /** Nodes to deploy to initially, empty for all nodes. */
    private List<String> initialNodes;

    /** Artifacts of the unit. */
    @Builder.Default
    private List<Artifact> artifacts = List.of();

    /**
     * @return {@code true} for the draft version.
     */
    public boolean isDraftVersion() {
        return version == null;
    }

    /**
     * @return Key of the version.
     */
    public DeploymentUnitKey toDeploymentUnitKey() {
        return new DeploymentUnitKey(clusterId, unitId, version);
    }
}
