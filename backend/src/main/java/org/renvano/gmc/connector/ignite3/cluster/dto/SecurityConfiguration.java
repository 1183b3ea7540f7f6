package org.renvano.gmc.connector.ignite3.cluster.dto;

import lombok.Builder;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Security settings of an Ignite 3 cluster.
 */
@Data
@Builder(toBuilder = true)
@Accessors(chain = true)
public class SecurityConfiguration {
    /** Whether security is enabled, {@code null} if unknown. */
    private Boolean enabled;
}
