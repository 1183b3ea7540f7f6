package org.renvano.gmc.dto;

import java.io.Serializable;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of a cluster session.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClusterSessionId implements Serializable {
    /** */
    private static final long serialVersionUID = 0L;

    /** Session id. */
    private String id;

    /** Cluster id. */
    private UUID clusterId;
}
