/*
 * Spring Data repository over the Ignite cache UploadedArtifactCache on the USERS_IGNITE instance,
 * keyed by UploadedArtifactId. The query methods are derived from their names and filter artifact
 * records by cluster.
 */
package org.renvano.gmc.deployment.repository;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.deployment.dto.UploadedArtifact;
import org.renvano.gmc.deployment.dto.UploadedArtifactId;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "UploadedArtifactCache", igniteInstance = "USERS_IGNITE")
public interface UploadedArtifactRepository extends GccRepository<UploadedArtifact, UploadedArtifactId> {
    List<UploadedArtifact> findByClusterId(UUID clusterId);

    int deleteByClusterIdAndId(UUID clusterId, String id);
}
