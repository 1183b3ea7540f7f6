package org.renvano.gmc.dto;

import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Secret a cluster presented on its first connection; later connections must present the same.
 */
@Data
@Accessors(chain = true)
public class ClusterSecret {
    /** Cluster id. */
    private UUID clusterId;

    /** Secret. */
    private String secret;
}
