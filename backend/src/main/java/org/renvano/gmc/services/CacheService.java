package org.renvano.gmc.services;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.renvano.gmc.common.StompDestinationPatterns;
import org.renvano.gmc.dto.cache.CacheId;
import org.renvano.gmc.dto.cache.CacheInfo;
import org.renvano.gmc.dto.cache.CacheSqlMetadata;
import org.renvano.gmc.dto.cache.dr.FullStateDataReplicationStatus;
import org.renvano.gmc.dto.cache.dr.IncrementalDataReplicationStatus;
import org.renvano.gmc.repositories.cache.CacheInfoRepository;
import org.renvano.gmc.repositories.cache.CacheSqlMetadataRepository;
import org.renvano.gmc.utils.CollectionUtils;
import org.renvano.gmc.web.mapper.CacheInfoMapper;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class CacheService {

    CacheSqlMetadataRepository cacheSqlMetadataRepo;

    CacheInfoRepository cacheInfoRepo;

    SimpMessagingTemplate template;

    CacheInfoMapper cacheInfoMapper;

    /**
     * Save caches info from cluster.
     *
     * @param clusterId Clusters Id.
     * @param cachesInfo Caches info.
     */
    public void saveCachesInfo(UUID clusterId, List<CacheInfo> cachesInfo) {
        List<String> prev = cacheInfoRepo.findCacheNameByClusterId(clusterId);
        Set<String> cur = CollectionUtils.mapToSet(cachesInfo, CacheInfo::getCacheName);

        //Remove stale caches info.
        TreeSet<CacheId> staleCacheIds = staleCacheIds(clusterId, prev, cur);

        cacheInfoRepo.deleteAllById(staleCacheIds);

        //Update caches info.
        for (CacheInfo info : cachesInfo) {
            info.setClusterId(clusterId);

            //Keep the previous full state status when incremental replication is stopped and full state didn't fail.
            cacheInfoRepo.saveOrUpdate(
                new CacheId(clusterId, info.getCacheName()),
                old -> {
                    if (old == null)
                        return info;

                    String newDrStatus = info.getIncrementalDataReplicationStatus();
                    String newFullStatus = info.getFullStateDataReplicationStatus();
                    String oldFullStatus = old.getFullStateDataReplicationStatus();

                    if (!FullStateDataReplicationStatus.FAILED.name().equals(newFullStatus)
                        && IncrementalDataReplicationStatus.STOPPED.name().equals(newDrStatus))
                        info.setFullStateDataReplicationStatus(oldFullStatus);

                    return info;
                }
            );
        }

        sendCacheInfo(clusterId, cachesInfo);
    }

    /**
     * Save caches SQL metadata from cluster.
     *
     * @param clusterId Clusters Id.
     * @param sqlMetadataList Caches SQL metadata.
     */
    public void saveSqlMetadataList(UUID clusterId, List<CacheSqlMetadata> sqlMetadataList) {
        List<String> prev = cacheSqlMetadataRepo.findCacheNameByClusterId(clusterId);
        Set<String> cur = CollectionUtils.mapToSet(sqlMetadataList, CacheSqlMetadata::getCacheName);

        //Remove stale caches SQL metadata.
        TreeSet<CacheId> staleCacheIds = staleCacheIds(clusterId, prev, cur);

        cacheSqlMetadataRepo.deleteAllById(staleCacheIds);

        //Update caches SQL metadata.
        Map<CacheId, CacheSqlMetadata> entities = new TreeMap<>();

        for (CacheSqlMetadata meta : sqlMetadataList) {
            meta.setClusterId(clusterId);

            entities.put(new CacheId(clusterId, meta.getCacheName()), meta);
        }

        cacheSqlMetadataRepo.save(entities);

        sendCacheMeta(clusterId, sqlMetadataList);
    }

    /**
     * Load caches info for cluster.
     *
     * @param clusterId Clusters Id.
     */
    public Collection<CacheInfo> loadCachesInfo(UUID clusterId) {
        return cacheInfoRepo.findAllByClusterId(clusterId);
    }

    /**
     * Load SQL metadata for cluster.
     *
     * @param clusterId Clusters Id.
     */
    public Collection<CacheSqlMetadata> loadSqlMetadataList(UUID clusterId) {
        return cacheSqlMetadataRepo.findAllByClusterId(clusterId);
    }

    /**
     * @param clusterId Cluster Id.
     * @return Cache names.
     */
    public Collection<String> cacheNames(UUID clusterId) {
        return cacheInfoRepo.findCacheNameByClusterId(clusterId);
    }

    /**
     * Send Cache Info to subscribers.
     *
     * @param clusterId Cluster Id.
     * @param cachesInfo Info to send.
     */
    private void sendCacheInfo(UUID clusterId, Iterable<CacheInfo> cachesInfo) {
        template.convertAndSend(
            StompDestinationPatterns.withTopicPrefix("/cluster/caches/{clusterId}", clusterId),
            CollectionUtils.mapToList(cachesInfo, cacheInfoMapper::dtoToWebModel)
        );
    }

    /**
     * Send Cache SQL metadata to subscribers.
     *
     * @param clusterId Cluster Id.
     * @param metadata Metadata to send.
     */
    private void sendCacheMeta(UUID clusterId, Iterable<CacheSqlMetadata> metadata) {
        template.convertAndSend(
            StompDestinationPatterns.withTopicPrefix("/cluster/caches/sql-meta/{clusterId}", clusterId),
            metadata
        );
    }

    /**
     * @param clusterId cluster Id.
     * @param prevCacheNames Previous cache names.
     * @param curCacheNames Current cache names.
     *
     * @return Set of stale Cache Ids.
     */
    private TreeSet<CacheId> staleCacheIds(UUID clusterId, Collection<String> prevCacheNames, Set<String> curCacheNames) {
        return prevCacheNames.stream()
            .filter(Predicate.not(curCacheNames::contains))
            .map(staleCacheName -> new CacheId(clusterId, staleCacheName))
            .collect(Collectors.toCollection(TreeSet::new));
    }
}
