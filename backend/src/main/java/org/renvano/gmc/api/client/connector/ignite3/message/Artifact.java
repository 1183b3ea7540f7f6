package org.renvano.gmc.api.client.connector.ignite3.message;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Deployment unit artifact.
 */
@Data
@Accessors(chain = true)
public class Artifact {
    /** Artifact type, a name of {@link ArtifactType}. */
    private String type;

    /** Artifact location: external link or path of an uploaded artifact. */
    private String coordinate;
}
