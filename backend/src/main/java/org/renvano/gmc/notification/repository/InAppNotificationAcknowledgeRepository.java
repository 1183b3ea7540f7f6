package org.renvano.gmc.notification.repository;

import java.util.Set;
import java.util.UUID;

import org.apache.ignite.springdata.repository.config.Query;
import org.apache.ignite.springdata.repository.config.RepositoryConfig;
import org.renvano.gmc.notification.dto.InAppNotificationAcknowledge;
import org.renvano.gmc.notification.dto.InAppNotificationAcknowledgeKey;
import org.renvano.gmc.springdata.GccRepository;

/** Notification acknowledge repository. */
@RepositoryConfig(cacheName = "InAppNotificationAcknowledgeCache", igniteInstance = "USERS_IGNITE")
public interface InAppNotificationAcknowledgeRepository
    extends GccRepository<InAppNotificationAcknowledge, InAppNotificationAcknowledgeKey> {
    /**
     * @param accountId Account id.
     * @return Ids of notifications already read by the account.
     */
    @Query("SELECT notificationId FROM InAppNotificationAcknowledge WHERE accountId = $1 AND readAt IS NOT NULL")
    Set<UUID> findAllUnreadNotificationByAccountId(UUID accountId);

    /**
     * @param notificationId Notification id.
     * @param accountId Account id.
     * @param readAt Read at.
     * @return Number of updated acknowledges.
     */
    @Query("UPDATE InAppNotificationAcknowledge SET readAt = $3 WHERE notificationId = $1 AND accountId = $2")
    long updateReadAt(UUID notificationId, UUID accountId, Long readAt);

    /**
     * @param accountId Account id.
     * @param readAt Read at.
     * @return Number of marked notifications.
     */
    @Query("UPDATE InAppNotificationAcknowledge SET readAt = $2 WHERE accountId = $1 AND readAt IS NULL")
    long markAllAsReadByAccountId(UUID accountId, Long readAt);

    /** @param notificationId notification id. */
    void deleteAllByNotificationId(UUID notificationId);

    /**
     * @param accountId Account id.
     * @param clusterId Cluster id.
     */
    @Query("DELETE FROM InAppNotificationAcknowledge WHERE accountId = $1 AND notificationId IN " +
        "(SELECT n.id FROM InAppNotification n WHERE n.clusterId = $2)")
    void deleteByAccountIdAndClusterId(UUID accountId, UUID clusterId);

    /**
     * @param notificationId Notification id.
     * @return Account ids.
     */
    @Query("SELECT accountId FROM InAppNotificationAcknowledge WHERE notificationId = $1")
    Set<UUID> findAllAccountIdByNotificationID(UUID notificationId);
}
