package org.renvano.gmc.dto.cluster;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Baseline parameters of an Ignite 2 cluster.
 */
@Data
@Accessors(chain = true)
public class BaselineInfo {
    /** Whether baseline auto adjustment is enabled. */
    private boolean autoAdjustEnabled;

    /** Baseline auto adjustment timeout in milliseconds. */
    private long autoAdjustTimeout;
}
