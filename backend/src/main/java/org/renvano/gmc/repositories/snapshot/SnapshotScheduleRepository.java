package org.renvano.gmc.repositories.snapshot;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.snapshot.SnapshotScheduleInfo;
import org.renvano.gmc.dto.snapshot.SnapshotScheduleInfoId;
import org.renvano.gmc.springdata.GccRepository;

/**
 * Repository for snapshot schedules.
 */
@RepositoryConfig(cacheName = "SnapshotScheduleInfoCache", igniteInstance = "USERS_IGNITE")
public interface SnapshotScheduleRepository extends GccRepository<SnapshotScheduleInfo, SnapshotScheduleInfoId> {
    /**
     * Find snapshot schedules by cluster id.
     *
     * @param clusterId Cluster id.
     */
    List<SnapshotScheduleInfo> findByClusterId(UUID clusterId);
}
