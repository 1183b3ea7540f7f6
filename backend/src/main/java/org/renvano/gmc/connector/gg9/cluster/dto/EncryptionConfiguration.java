package org.renvano.gmc.connector.gg9.cluster.dto;

import lombok.Builder;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Encryption settings of a RenvaNo 9 cluster.
 */
@Data
@Builder(toBuilder = true)
@Accessors(chain = true)
public class EncryptionConfiguration {
    /** Whether encryption is enabled, {@code null} if unknown. */
    private Boolean enabled;

    /** Name of the active encryption provider. */
    private String activeProvider;
}
