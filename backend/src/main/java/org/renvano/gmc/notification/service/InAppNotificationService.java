package org.renvano.gmc.notification.service;

import java.time.Clock;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.common.StompDestinationPatterns;
import org.renvano.gmc.db.EntityNotFoundException;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.notification.dto.CreateInAppNotificationResponse;
import org.renvano.gmc.notification.dto.InAppNotification;
import org.renvano.gmc.notification.dto.InAppNotificationAcknowledge;
import org.renvano.gmc.notification.dto.InAppNotificationAcknowledgeKey;
import org.renvano.gmc.notification.dto.InAppNotificationResponse;
import org.renvano.gmc.notification.mapper.InAppNotificationMapper;
import org.renvano.gmc.notification.repository.InAppNotificationAcknowledgeRepository;
import org.renvano.gmc.notification.repository.InAppNotificationRepository;
import org.renvano.gmc.service.AccountsService;
import org.renvano.gmc.service.ClusterService;
import org.renvano.gmc.utils.CollectionUtils;
import org.jetbrains.annotations.Nullable;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

import static org.renvano.gmc.messages.GmcMessageSource.message;

/**
 * Service which creates and removes in app notifications. Notifications could be sent to users with required intervals.
 */
@RequiredArgsConstructor
@Service
public class InAppNotificationService {
    /** */
    private final InAppNotificationRepository notificationRepo;

    /** */
    private final InAppNotificationAcknowledgeRepository acknowledgeRepo;

    /** */
    private final AccountsService accountsSrvc;

    /** */
    private final ClusterService clusterSrvc;

    /** */
    private final InAppNotificationMapper mapper;

    /** */
    private final Clock clock;

    /** */
    private final SimpMessagingTemplate messagingTemplate;

    /** @return Id of newly created notification and number of notified accounts. */
    public CreateInAppNotificationResponse save(@Nullable UUID clusterId, @Nullable UUID accIdOp, InAppNotification notification) {
        notificationRepo.save(notification.getId(), notification);

        Collection<UUID> accIds = collectTargetAccounts(clusterId, accIdOp);

        if (accIds.isEmpty())
            throw new IllegalArgumentException(message("err.missing-target-accounts-for-in-app-notification"));

        notifyAccounts(accIds, notification);

        return new CreateInAppNotificationResponse(notification.getId(), accIds.size());
    }

    /**
     * Create and store notification and send it to target accounts if it not throttled.
     * <p>
     * Throttle interval is checked by looking into most recent notification with the same title.
     *
     * @param clusterId Cluster id.
     * @param throttleIntervalMs Throttle interval in milliseconds.
     * @param notification In app notification.
     */
    public void saveThrottled(UUID clusterId, long throttleIntervalMs, InAppNotification notification) {
        InAppNotification prev = notificationRepo.findFirstByClusterIdAndTitleOrderByCreatedAtDesc(clusterId, notification.getTitle());

        if (prev == null || clock.millis() - prev.getCreatedAt() >= throttleIntervalMs) {
            // Delegate targets filtration to save method.
            save(clusterId, null, notification);
        }
    }

    /**
     * Send most recent notification with the same title to target accounts that were not notified yet,
     * if it was created within the throttle interval.
     */
    public void notifyThrottled(UUID clusterId, long throttleIntervalMs, InAppNotification notification, Collection<UUID> accIds) {
        InAppNotification prev = notificationRepo.findFirstByClusterIdAndTitleOrderByCreatedAtDesc(clusterId, notification.getTitle());

        if (prev == null || clock.millis() - prev.getCreatedAt() >= throttleIntervalMs)
            return;

        Collection<UUID> notifiedAccIds = acknowledgeRepo.findAllAccountIdByNotificationID(prev.getId());
        Collection<UUID> toNotify = new HashSet<>(accIds);

        toNotify.removeAll(notifiedAccIds);

        if (!F.isEmpty(toNotify))
            notifyAccounts(toNotify, prev);
    }

    /** Save acknowledges for target accounts and notify them. */
    private void notifyAccounts(Collection<UUID> accIds, InAppNotification notification) {
        UUID notifyId = notification.getId();

        acknowledgeRepo.save(accIds.stream()
            .collect(Collectors.toMap(accId -> new InAppNotificationAcknowledgeKey(notifyId, accId),
                accId -> new InAppNotificationAcknowledge(notifyId, accId))));

        // Send notification to all users with corresponding acknowledges.
        accIds.forEach(accId -> sendNotificationToUser(Collections.singletonList(notification), accId, false));
    }

    /**
     * @return Collection of in-app notifications for selected account.
     */
    public Collection<InAppNotification> notificationByAccount(UUID accId) {
        return notificationRepo.findAllByAccountId(accId);
    }

    /**
     * @return Set of in-app notification ids from acknowledges of selected account.
     */
    public Set<UUID> readNotificationByAccount(UUID accId) {
        return acknowledgeRepo.findAllUnreadNotificationByAccountId(accId);
    }

    /** */
    public void toggleAllAcknowledges(UUID notificationId, UUID accId, boolean read) {
        Long readAt = read ? clock.millis() : null;

        if (acknowledgeRepo.updateReadAt(notificationId, accId, readAt) == 0L)
            throw new EntityNotFoundException(message("err.in-app-notifications-not-found-by-id", notificationId));

        InAppNotification notification = notificationRepo.findByNotificationId(notificationId);

        sendNotificationToUser(Collections.singletonList(notification), accId, readAt != null);
    }

    /** Mark all notifications as read. */
    public void markAllAsReadByAccountId(UUID accId) {
        if (acknowledgeRepo.markAllAsReadByAccountId(accId, clock.millis()) == 0L)
            return;

        sendNotificationToUser(notificationRepo.findAllByAccountId(accId), accId, true);
    }

    /** */
    public void delete(UUID notificationId) {
        acknowledgeRepo.deleteAllByNotificationId(notificationId);

        notificationRepo.deleteById(notificationId);
    }

    /** Collects target accounts either from cluster or use one account from parameter. */
    Collection<UUID> collectTargetAccounts(UUID clusterId, UUID accId) {
        if (accId != null)
            return Collections.singletonList(accId);

        if (clusterId != null)
            return clusterSrvc.getClusterAccounts(clusterId);

        return CollectionUtils.mapToList(accountsSrvc.findAll(), Account::getId);
    }

    /**
     * Remove user's acknowledged notifications by cluster id.
     *
     * @param clusterId Target cluster.
     * @param accIds Account ids.
     * @param lastTeamRevoked Flag of last teams revoked.
     */
    public void removeUserClusterNotifications(UUID clusterId, Collection<UUID> accIds, boolean lastTeamRevoked) {
        accIds.forEach(accId -> acknowledgeRepo.deleteByAccountIdAndClusterId(accId, clusterId));

        if (lastTeamRevoked)
            notificationRepo.deleteAllByClusterId(clusterId);
    }

    /** Send notifications to account. */
    private void sendNotificationToUser(Collection<InAppNotification> notifications, UUID accId, boolean read) {
        List<InAppNotificationResponse> res = CollectionUtils.mapToList(notifications, n -> mapper.toNotificationResponse(n, read));

        messagingTemplate.convertAndSendToUser(accId.toString(),
            StompDestinationPatterns.withTopicPrefix("/notifications"),
            res);
    }
}
