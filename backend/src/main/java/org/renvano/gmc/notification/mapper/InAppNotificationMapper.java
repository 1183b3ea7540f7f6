package org.renvano.gmc.notification.mapper;

import java.time.Clock;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import lombok.AllArgsConstructor;

import org.renvano.gmc.dto.Account;
import org.renvano.gmc.notification.dto.CreateInAppNotificationRequest;
import org.renvano.gmc.notification.dto.InAppNotification;
import org.renvano.gmc.notification.dto.InAppNotificationResponse;
import org.springframework.stereotype.Component;

/** In-App notifications mapper. */
@Component
@AllArgsConstructor
public class InAppNotificationMapper {
    /** Clock. */
    private final Clock clock;

    /**
     * @param acc Account.
     * @param req Request.
     * @return Notification.
     */
    public InAppNotification toNotification(Account acc, CreateInAppNotificationRequest req) {
        return new InAppNotification()
            .setId(UUID.randomUUID())
            .setClusterId(req.getClusterId())
            .setTitle(req.getTitle())
            .setMessage(req.getMessage())
            .setTargetUrl(req.getTargetUrl())
            .setCreatedAt(clock.millis())
            .setCreatedBy(acc.getId());
    }

    /**
     * @param n Notification.
     * @param read {@code true} if notification marked as read.
     * @return Notification response.
     */
    public InAppNotificationResponse toNotificationResponse(InAppNotification n, boolean read) {
        return new InAppNotificationResponse()
            .setId(n.getId())
            .setClusterId(n.getClusterId())
            .setCreatedAt(n.getCreatedAt())
            .setTitle(n.getTitle())
            .setMessage(n.getMessage())
            .setTargetUrl(n.getTargetUrl())
            .setRead(read);
    }

    /**
     * @param notificationIds Ids of read notifications.
     * @return Notification response mapping function.
     */
    public Function<InAppNotification, InAppNotificationResponse> toNotificationResponse(Set<UUID> notificationIds) {
        return n -> toNotificationResponse(n, notificationIds.contains(n.getId()));
    }
}
