/*
 * Ignite-backed Spring Data repository for deployment unit rows, keyed by cluster id, unit id and
 * version string. Derived finders query by cluster, unit, version id or unit name. Default methods
 * wrap Optional finders to throw EntityNotFoundException with a localized message, or to reduce a
 * lookup to a boolean.
 */
package org.renvano.gmc.ai3.deployment.repository;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.ai3.deployment.dto.DeploymentUnit;
import org.renvano.gmc.ai3.deployment.dto.DeploymentUnitKey;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.springdata.GccRepository;

/**
 * Spring Data repository for the {@link org.renvano.gmc.ai3.deployment.dto.DeploymentUnit}.
 */
@RepositoryConfig(cacheName = "DeploymentUnitCache", igniteInstance = "USERS_IGNITE")
public interface DeploymentUnitRepository extends GccRepository<DeploymentUnit, DeploymentUnitKey> {

    List<DeploymentUnit> findAllByClusterId(UUID clusterId);

    /**
     * The version string is part of the key, so callers reach a draft row by passing a null
     * version.
     */
    default DeploymentUnit findVersion(UUID clusterId, UUID unitId, String version) {
        return findById(new DeploymentUnitKey(clusterId, unitId, version))
            .orElseThrow(() -> new EntityNotFoundException(GmcMessageSource.message("err.deployment-unit-version-not-found", unitId, version)));
    }

    Optional<DeploymentUnit> findByClusterIdAndUnitIdAndVersionId(UUID clusterId, UUID unitId, UUID versionId);

    Optional<DeploymentUnit> findByClusterIdAndUnitName(UUID clusterId, String unitName);

    /**
     * Create and rename use this to reject a unit name already present in the cluster.
     */
    default boolean existsByClusterIdAndUnitName(UUID clusterId, String unitName) {
        return findByClusterIdAndUnitName(clusterId, unitName).isPresent();
    }

    /**
     * Same as findVersion, but matches by version UUID and reports that UUID in the error.
     */
    default DeploymentUnit findVersionById(UUID clusterId, UUID unitId, UUID versionId) {
        return findByClusterIdAndUnitIdAndVersionId(clusterId, unitId, versionId)
            .orElseThrow(() -> new EntityNotFoundException(GmcMessageSource.message("err.deployment-unit-version-not-found", unitId, versionId)));
    }

    List<DeploymentUnit> findAllByClusterIdAndUnitId(UUID clusterId, UUID unitId);

    /**
     * Counts version rows of one unit; rename refuses when this exceeds one.
     */
    int countByClusterIdAndUnitId(UUID clusterId, UUID unitId);
}
