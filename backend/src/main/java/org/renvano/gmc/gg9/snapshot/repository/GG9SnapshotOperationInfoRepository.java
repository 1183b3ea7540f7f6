/*
 * Spring Data repository over the Ignite cache GG9SnapshotOperationInfoCache on the USERS_IGNITE
 * instance, keyed by cluster and operation. It offers no per-cluster delete, so the service only
 * adds or replaces entries here.
 */
package org.renvano.gmc.gg9.snapshot.repository;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.snapshot.gg9.dto.GG9SnapshotOperationInfo;
import org.renvano.gmc.snapshot.gg9.dto.GG9SnapshotOperationInfoKey;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "GG9SnapshotOperationInfoCache", igniteInstance = "USERS_IGNITE")
public interface GG9SnapshotOperationInfoRepository extends GccRepository<GG9SnapshotOperationInfo, GG9SnapshotOperationInfoKey> {

    List<GG9SnapshotOperationInfo> findAllByClusterId(UUID clusterId);
}
