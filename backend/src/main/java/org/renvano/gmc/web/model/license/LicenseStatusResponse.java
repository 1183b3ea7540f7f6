package org.renvano.gmc.web.model.license;

import lombok.Data;
import lombok.experimental.Accessors;
import org.renvano.gmc.dto.license.LicenseType;

/**
 * License status shown to all users.
 */
@Data
@Accessors(chain = true)
public class LicenseStatusResponse {
    /** License type. */
    private LicenseType type;

    /** Whether the license is violated. */
    private boolean violated;
}
