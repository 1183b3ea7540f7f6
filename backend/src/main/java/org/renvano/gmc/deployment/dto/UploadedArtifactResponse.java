package org.renvano.gmc.deployment.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Uploaded artifact as shown in the UI.
 */
@Data
@Accessors(chain = true)
public class UploadedArtifactResponse {
    /** Resource id. */
    private String id;

    /** Download path. */
    private String coordinate;

    /** File name. */
    private String fileName;

    /** Size in bytes. */
    private long size;

    /** Upload time in milliseconds. */
    private long createdAt;
}
