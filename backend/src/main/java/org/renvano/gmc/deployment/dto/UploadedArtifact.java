package org.renvano.gmc.deployment.dto;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Deployment artifact uploaded for a cluster.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UploadedArtifact {
    /** Cluster id. */
    private UUID clusterId;

    /** File name. */
    private String fileName;

    /** Id (storage key) of the resource holding the file. */
    private String id;
}
