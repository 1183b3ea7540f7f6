package org.renvano.gmc.web.model.license;

import java.time.LocalDate;
import java.util.UUID;

import lombok.Data;
import lombok.experimental.Accessors;
import org.renvano.gmc.dto.license.LicenseType;

/**
 * License details shown to administrators.
 */
@Data
@Accessors(chain = true)
public class LicenseResponse {
    /** License id. */
    private UUID id;

    /** License type. */
    private LicenseType type;

    /** Licensee e-mail. */
    private String userEmail;

    /** Expiration date. */
    private LocalDate expireDate;

    /** Maximum number of nodes, {@code -1} if not limited. */
    private int maxNodes;

    /** Nodes in use. */
    private int currentNodes;

    /** Maximum number of CPUs, {@code -1} if not limited. */
    private int maxCpus;

    /** CPUs in use. */
    private int currentCpus;

    /** Whether the license is violated. */
    private boolean violated;
}
