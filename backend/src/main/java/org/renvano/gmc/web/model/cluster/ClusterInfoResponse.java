package org.renvano.gmc.web.model.cluster;

import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Cluster as shown in the UI.
 */
@Data
@Accessors(chain = true)
public class ClusterInfoResponse {
    /** Cluster id. */
    private UUID id;

    /** Cluster tag (name). */
    private String tag;

    /** Cluster edition. */
    private String edition;

    /** Node versions. */
    private Set<String> versions;

    /** Supported features. */
    private Set<String> features;

    /** Time the cluster was last seen online. */
    private long lastSeen;

    /** Information specific to the Ignite version. */
    private Info info;
}
