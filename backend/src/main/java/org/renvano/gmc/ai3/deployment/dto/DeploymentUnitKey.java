package org.renvano.gmc.ai3.deployment.dto;

import java.io.Serializable;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of a deployment unit version; the draft version has a {@code null} version.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeploymentUnitKey implements Serializable {
    /** */
    private static final long serialVersionUID = 0L;

    /** Cluster id. */
    private UUID clusterId;

    /** Unit id. */
    private UUID unitId;

    /** Unit version, {@code null} for the draft. */
    private String version;
}
