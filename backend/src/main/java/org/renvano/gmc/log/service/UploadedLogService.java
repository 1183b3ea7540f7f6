package org.renvano.gmc.log.service;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import lombok.RequiredArgsConstructor;

import org.apache.ignite.IgniteException;
import org.renvano.gmc.distributed.lock.service.LockRegistry;
import org.renvano.gmc.dto.resource.ResourceType;
import org.renvano.gmc.resource.service.ResourceService;
import org.renvano.gmc.services.action.ActionsService;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

import static org.renvano.gmc.log.config.UploadedLogLockConfig.UPLOADED_LOG_LOCK_POOL_NAME;

/**
 * Service that provides logic to store uploaded log files to the system.
 */
@Service
@RequiredArgsConstructor
public class UploadedLogService {
    /** Name of the archive that store single uploaded log file. */
    private static final String LOGS_ARCHIVE_NAME = "node_logs.zip";

    /** Resource service. */
    private final ResourceService rsrcSrvc;

    /** Actions service. */
    private final ActionsService actionsSrvc;

    /** Maximum wait timeout for uploaded log resource. */
    @Value("${locks.uploaded-log.try-lock-timeout:1m}")
    private final Duration tryLockTimeout;

    /** Lock registry. */
    @Qualifier(UPLOADED_LOG_LOCK_POOL_NAME)
    private final LockRegistry distributedLockPool;

    /**
     * Add uploaded file resource to the specified resource zip entry.
     *
     * @param resId Resource id.
     * @param rs Resource.
     */
    public void addResourcesToArchive(UUID resId, List<Resource> rs) {
        Lock lock = distributedLockPool.obtain(resId.toString());
        boolean locked = false;

        try {
            if (!(locked = lock.tryLock(tryLockTimeout.toMillis(), TimeUnit.MILLISECONDS)))
                throw new IgniteException("Cannot acquire the lock for node log request [resourceId=" + resId + "].");

            rsrcSrvc.addResourcesToArchive(resId, UUID.fromString("0-0-0-0-0"), LOGS_ARCHIVE_NAME, rs, ResourceType.LOG).get();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();

            throw new RuntimeException(e);
        }
        catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
        finally {
            if (locked)
                lock.unlock();
        }
    }
}
