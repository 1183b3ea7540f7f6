package org.renvano.gmc.deployment.dto;

import java.io.Serializable;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of an uploaded artifact: one file name per cluster.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UploadedArtifactId implements Serializable {
    /** */
    private static final long serialVersionUID = 0L;

    /** Cluster id. */
    private UUID clusterId;

    /** File name. */
    private String fileName;
}
