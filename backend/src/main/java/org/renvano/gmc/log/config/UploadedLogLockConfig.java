/*
 * Registers the lock registry that serializes work on uploaded log resources under a dedicated
 * bean name. The registry is a HashLockRegistry over the injected LockProvider, using a fixed lock
 * name and two fixed durations. Its dispersion comes from the locks.uploaded-log.dispersion
 * property and defaults to 128.
 */
package org.renvano.gmc.log.config;

import java.time.Duration;

import net.javacrumbs.shedlock.core.LockProvider;

import org.renvano.gmc.distributed.lock.service.HashLockRegistry;
import org.renvano.gmc.distributed.lock.service.LockRegistry;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** Uploaded log locks config. */
@Configuration
public class UploadedLogLockConfig {
    public static final String UPLOADED_LOG_LOCK_POOL_NAME = "UploadedLogDistributedLockPool";
    public static final String UPLOADED_LOG_LOCK_NAME = "uploaded-log-lock";

    /** Distributed lock pool with Hash Lock registry implementation used for uploaded log requests. */
    @Bean(name = UPLOADED_LOG_LOCK_POOL_NAME)
    public LockRegistry distributedLockPool(
        LockProvider lockProvider,
        @Value("${locks.uploaded-log.dispersion:128}") int dispersion
    ) {
        // The one-minute and five-second durations are hard-coded, while only the dispersion can
        // be configured.
        return new HashLockRegistry(
            lockProvider,
            Duration.ofMinutes(1),
            Duration.ofSeconds(5),
            UPLOADED_LOG_LOCK_NAME,
            dispersion
        );
    }
}
