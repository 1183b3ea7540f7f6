package org.renvano.gmc.repositories.cache;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.Query;
import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.cache.CacheId;
import org.renvano.gmc.dto.cache.CacheSqlMetadata;
import org.renvano.gmc.springdata.GccRepository;

/**
 * Repository to access for entity {@link CacheSqlMetadata}
 */
@RepositoryConfig(cacheName = "CacheSqlMetadataCache", igniteInstance = "USERS_IGNITE")
public interface CacheSqlMetadataRepository extends GccRepository<CacheSqlMetadata, CacheId> {
    /** @return List of cache SQL metadata by cluster ID. */
    Collection<CacheSqlMetadata> findAllByClusterId(UUID clusterId);

    /** @return Cache names for given cluster id. */
    @Query("SELECT cacheName FROM CacheSqlMetadata WHERE clusterId = $1")
    List<String> findCacheNameByClusterId(UUID clusterId);
}
