package org.renvano.gmc.notification.repository;

import java.util.List;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.Query;
import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.notification.dto.InAppNotification;
import org.renvano.gmc.springdata.GccRepository;

/** In-App notification repository. */
@RepositoryConfig(cacheName = "InAppNotificationCache", igniteInstance = "USERS_IGNITE")
public interface InAppNotificationRepository extends GccRepository<InAppNotification, UUID> {
    /**
     * @param notificationId Notification id.
     * @return Found notification.
     * @throws EntityNotFoundException If notification not found.
     */
    default InAppNotification findByNotificationId(UUID notificationId) {
        return findById(notificationId)
            .orElseThrow(() -> new EntityNotFoundException(
                GmcMessageSource.message("err.in-app-notifications-not-found-by-id", notificationId)));
    }

    /**
     * @param accountId Account id.
     * @return Notifications.
     */
    @Query(
        "SELECT n.* " +
        "FROM InAppNotificationAcknowledge ack INNER JOIN InAppNotification n " +
        " ON ack.notificationId = n.id " +
        "WHERE ack.accountId = $1"
    )
    List<InAppNotification> findAllByAccountId(UUID accountId);

    /** @param clusterId Cluster id. */
    void deleteAllByClusterId(UUID clusterId);

    /**
     * @param clusterId Cluster id.
     * @param title Title.
     * @return Notification.
     */
    InAppNotification findFirstByClusterIdAndTitleOrderByCreatedAtDesc(UUID clusterId, String title);
}
