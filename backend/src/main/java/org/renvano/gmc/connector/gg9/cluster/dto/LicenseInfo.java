package org.renvano.gmc.connector.gg9.cluster.dto;

import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.experimental.Accessors;

import org.renvano.gmc.dto.cluster.ClusterEdition;

/**
 * Licence of a RenvaNo 9 cluster as reported by the cluster.
 */
@Data
@Builder(toBuilder = true)
@Accessors(chain = true)
public class LicenseInfo {
    /** Licensed features. */
    private List<String> features;

    /** Licence expiration date in epoch milliseconds, {@code null} if it never expires. */
    private Long expireDate;

    /** Cluster edition. */
    private ClusterEdition edition;
}
