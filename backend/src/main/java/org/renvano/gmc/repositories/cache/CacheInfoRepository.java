package org.renvano.gmc.repositories.cache;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.Query;
import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.cache.CacheId;
import org.renvano.gmc.dto.cache.CacheInfo;
import org.renvano.gmc.springdata.GccRepository;

/**
 * Repository to access for entity {@link CacheInfo}
 */
@RepositoryConfig(cacheName = "CacheInfoCache", igniteInstance = "USERS_IGNITE")
public interface CacheInfoRepository extends GccRepository<CacheInfo, CacheId> {
    /** @return List of cache info by cluster ID. */
    Collection<CacheInfo> findAllByClusterId(UUID clusterId);

    /** @return Cache names for given cluster id. */
    @Query("SELECT cacheName FROM CacheInfo WHERE clusterId = $1")
    List<String> findCacheNameByClusterId(UUID clusterId);
}
