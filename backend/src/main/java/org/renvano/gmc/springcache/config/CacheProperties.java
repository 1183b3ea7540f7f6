package org.renvano.gmc.springcache.config;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * It's a holder for all caches properties
 */
@Configuration
@ConfigurationProperties(prefix = "control.cache")
@Data
@Accessors(chain = true)
public class CacheProperties {

    /** Default backups count. */
    public static final int DEFAULT_BACKUPS = 1;

    /** Qty of backups for partitions. */
    private int backups = DEFAULT_BACKUPS;

    /** Max query count. */
    private long maxQueryCount = 20L;

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(CacheProperties.class, this);
    }
}
