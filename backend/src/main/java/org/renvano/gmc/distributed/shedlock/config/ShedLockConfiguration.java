/*
 * Configures ShedLock for scheduled tasks, keeping lock records in the ShedLockCache cache of the
 * Ignite proxy qualified as USERS_IGNITE.
 */
package org.renvano.gmc.distributed.shedlock.config;

import net.javacrumbs.shedlock.core.LockProvider;
import net.javacrumbs.shedlock.spring.annotation.EnableSchedulerLock;

import org.renvano.gmc.distributed.shedlock.IgniteLockProvider;
import org.renvano.gmc.springdata.cache.GccCacheProxyFactory;
import org.renvano.gmc.springdata.cache.GccRecreateCacheProxy;
import org.renvano.gmc.springdata.client.GccProxy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Unless properties override them, each lock is held at most ten minutes, which frees it if its
 * holder dies, and at least five seconds, which keeps near-simultaneous runs on other nodes from
 * starting the task again.
 */
@EnableSchedulerLock(
        defaultLockAtMostFor = "${control.scheduling.default-lock-at-most-for:10m}",
        defaultLockAtLeastFor = "${control.scheduling.default-lock-at-least-for:5s}"
)
@Configuration
public class ShedLockConfiguration {

    /** Shedlock cache name. */
    public static final String SHEDLOCK_CACHE_NAME = "ShedLockCache";

    /**
     * Returns Ignite lock provider.
     *
     * @param ignite Ignite.
     */
    @Bean
    public LockProvider lockProvider(
            @Qualifier("USERS_IGNITE") final GccProxy ignite, GccCacheProxyFactory cacheProxyFactory) {
        return new IgniteLockProvider(new GccRecreateCacheProxy<>(ignite, SHEDLOCK_CACHE_NAME, cacheProxyFactory));
    }
}
