package org.renvano.gmc.gg9.dcr.dto;

import java.io.Serializable;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of a replication: target cluster and replication id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReplicationKey implements Serializable {
    /** */
    private static final long serialVersionUID = 0L;

    /** Target cluster id. */
    private UUID targetClusterId;

    /** Replication id. */
    private UUID id;
}
