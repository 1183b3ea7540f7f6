package org.renvano.gmc.repositories.notification;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.dto.notification.NotificationRequest;
import org.renvano.gmc.springdata.GccRepository;

/**
 * Repository for notification requests.
 */
@RepositoryConfig(cacheName = "NotificationRequestCache", igniteInstance = "USERS_IGNITE")
public interface NotificationRequestRepository extends GccRepository<NotificationRequest, UUID> {
    /**
     * @param timestamp Timestamp to be compared to.
     * @return Count of notification requests that has timestamp less than given {@code timestamp}.
     */
    long countByTimestampIsLessThan(long timestamp);

    /**
     * @param timestamp Timestamp to be compared to.
     * @return List of notification requests that has timestamp less than given {@code timestamp}. Sorted by timestamp ASC.
     */
    List<NotificationRequest> findByTimestampIsLessThanOrderByTimestampAsc(long timestamp);
}
