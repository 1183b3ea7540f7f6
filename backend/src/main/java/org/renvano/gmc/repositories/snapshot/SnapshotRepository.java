package org.renvano.gmc.repositories.snapshot;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.Query;
import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.snapshot.SnapshotInfo;
import org.renvano.gmc.dto.snapshot.SnapshotInfoId;
import org.renvano.gmc.springdata.GccRepository;

/**
 * Repository for snapshots.
 */
@RepositoryConfig(cacheName = "SnapshotInfoCache", igniteInstance = "USERS_IGNITE")
public interface SnapshotRepository extends GccRepository<SnapshotInfo, SnapshotInfoId> {
    /**
     * Find snapshots by cluster id.
     *
     * @param clusterId Cluster id.
     */
    List<SnapshotInfo> findByClusterId(UUID clusterId);

    /**
     * Find snapshots ids by cluster id.
     *
     * @param clusterId Cluster id.
     */
    @Query("SELECT snapshotId FROM SnapshotInfo WHERE clusterId = $1")
    List<Long> findSnapshotIdByClusterId(UUID clusterId);
}
