package org.renvano.gmc.dto.cluster.v2;

import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

/**
 * Information about a monitored cluster, common for all Ignite versions.
 */
@Data
@NoArgsConstructor
@SuperBuilder(toBuilder = true)
@Accessors(chain = true)
public abstract class ClusterInfo {
    /** Cluster id in Control Center. */
    private UUID id;

    /** Cluster tag (name). */
    private String tag;

    /** Cluster edition name, see {@link org.renvano.gmc.dto.cluster.ClusterEdition}. */
    private String edition;

    /** Versions of the cluster nodes. */
    private Set<String> versions;

    /** Features supported by the cluster. */
    private Set<String> features;

    /** Time the cluster was last seen online, in milliseconds. */
    private long lastSeen;
}
