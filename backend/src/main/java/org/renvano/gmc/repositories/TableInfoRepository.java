/*
 * Ignite-backed repository for table info in TableInfoCache, keyed by TableInfoKey, with derived
 * queries that list or delete every table entry of one cluster.
 */
package org.renvano.gmc.repositories;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.gg9.table.TableInfo;
import org.renvano.gmc.dto.gg9.table.TableInfoKey;
import org.renvano.gmc.springdata.GccRepository;

@RepositoryConfig(cacheName = "TableInfoCache", igniteInstance = "USERS_IGNITE")
public interface TableInfoRepository extends GccRepository<TableInfo, TableInfoKey> {
    List<TableInfo> findAllByClusterId(UUID clusterId);
    void deleteAllByClusterId(UUID clusterId);
}
