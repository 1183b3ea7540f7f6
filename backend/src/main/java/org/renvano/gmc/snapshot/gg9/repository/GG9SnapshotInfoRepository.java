/*
 * Ignite Spring Data repository for GG9SnapshotInfoCache on the USERS_IGNITE instance, keyed by
 * GG9SnapshotInfoKey.
 */
package org.renvano.gmc.snapshot.gg9.repository;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.snapshot.gg9.dto.GG9SnapshotInfo;
import org.renvano.gmc.snapshot.gg9.dto.GG9SnapshotInfoKey;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "GG9SnapshotInfoCache", igniteInstance = "USERS_IGNITE")
public interface GG9SnapshotInfoRepository extends GccRepository<GG9SnapshotInfo, GG9SnapshotInfoKey> {
  List<GG9SnapshotInfo> findAllByClusterId(UUID clusterId);

  /**
   * Removes every snapshot of a cluster, so the saved set can be fully replaced.
   */
  void deleteAllByClusterId(UUID clusterId);
}
