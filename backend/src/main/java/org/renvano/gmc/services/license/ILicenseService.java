package org.renvano.gmc.services.license;

import java.util.Map;
import java.util.UUID;

import org.renvano.gmc.dto.license.LicenseInformation;
import org.renvano.gmc.dto.topology.TopologySnapshot;

public interface ILicenseService {
    /** Returns information about current license. */
    LicenseInformation license();

    /**
     * Updates current usage from snapshots.
     *
     * @param snapshots Map from Ignite Cluster ID to according snapshot.
     */
    void updateCurrentUsage(Map<UUID, TopologySnapshot> snapshots);

    /**
     * @param pem License.
     */
    void updateLicense(String pem);

    /**
     * Deletes current License.
     */
    void deleteLicense();
}
