/*
 * Static helpers that turn one license record into either the full details for administrators or a
 * two-field status for all users. The private constructor prevents instances.
 */
package org.renvano.gmc.web.mapper;

import org.renvano.gmc.dto.license.LicenseInformation;
import org.renvano.gmc.web.model.license.LicenseResponse;
import org.renvano.gmc.web.model.license.LicenseStatusResponse;

/**
 * License mapper.
 */
public final class LicenseMapper {
    /** */
    private LicenseMapper() {
        // No-op.
    }

    /**
     * @param info License information.
     * @return License details.
     */
    public static LicenseResponse toLicenseResponse(LicenseInformation info) {
        // Every field is copied as is, including the node and CPU limits and usage, so a -1 "not
        // limited" maximum passes through unchanged.
        return new LicenseResponse()
            .setId(info.id())
            .setType(info.type())
            .setUserEmail(info.userEmail())
            .setExpireDate(info.expireDate())
            .setMaxNodes(info.maxNodes())
            .setCurrentNodes(info.currentNodes())
            .setMaxCpus(info.maxCpus())
            .setCurrentCpus(info.currentCpus())
            .setViolated(info.violated());
    }

    /**
     * @param info License information.
     * @return License status.
     */
    public static LicenseStatusResponse toLicenseStatusResponse(LicenseInformation info) {
        // Only the type and the violation flag are exposed. The id, e-mail, expiry and usage are
        // left out.
        return new LicenseStatusResponse()
            .setType(info.type())
            .setViolated(info.violated());
    }
}
