package org.renvano.gmc.web.mapper;

import org.renvano.gmc.dto.cache.CacheInfo;
import org.springframework.stereotype.Component;

/**
 * Caches info mapper.
 */
@Component
public class CacheInfoMapper {
    /**
     * @param info Stored cache info.
     * @return Cache info for the UI (without the cluster id, which is in the topic).
     */
    public CacheInfo dtoToWebModel(CacheInfo info) {
        return new CacheInfo()
            .setCacheName(info.getCacheName())
            .setIncrementalDataReplicationStatus(info.getIncrementalDataReplicationStatus())
            .setFullStateDataReplicationStatus(info.getFullStateDataReplicationStatus())
            .setEncryptionEnabled(info.getEncryptionEnabled());
    }
}
