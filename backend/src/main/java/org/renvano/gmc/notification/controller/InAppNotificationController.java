/*
 * Exposes HTTP endpoints for creating, deleting and changing the read state of in-app
 * notifications, plus a STOMP subscription that returns the caller's notifications. Write
 * operations pass through to the service. Creation first passes through the mapper, which stamps
 * the notification with a random id, the clock time and the creating admin's id. The listing
 * combines two service lookups, the caller's notifications and the ids they have read, into
 * responses that carry a read flag. Create and delete need the admin role; the other operations
 * act on the authenticated caller's own account id.
 */
package org.renvano.gmc.notification.controller;

import jakarta.validation.Valid;

import java.util.Collection;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.renvano.gmc.dto.Account;
import org.renvano.gmc.notification.dto.CreateInAppNotificationRequest;
import org.renvano.gmc.notification.dto.CreateInAppNotificationResponse;
import org.renvano.gmc.notification.dto.InAppNotificationResponse;
import org.renvano.gmc.notification.dto.ToggleInAppNotificationRequest;
import org.renvano.gmc.notification.mapper.InAppNotificationMapper;
import org.renvano.gmc.notification.service.InAppNotificationService;
import org.renvano.gmc.utils.CollectionUtils;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.simp.annotation.SubscribeMapping;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/** In-App notification REST controller. */
@RestController
@RequestMapping("/api/v1/notifications")
@AllArgsConstructor
public class InAppNotificationController {
    /** Mapper. */
    private final InAppNotificationMapper mapper;

    /** Service. */
    private final InAppNotificationService srvc;

    /**
     * Creates in-app notification.
     *
     * @param acc Account.
     * @param req Request.
     * @return Response.
     */
    @PreAuthorize("hasRole('ROLE_ADMIN')")
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public @ResponseBody CreateInAppNotificationResponse create(
        @AuthenticationPrincipal Account acc,
        @Valid @RequestBody CreateInAppNotificationRequest req) {
        // The cluster id goes both into the notification and, with the request's account id, to
        // the service separately; whatever the service returns becomes the 201 response body.
        return srvc.save(req.getClusterId(), req.getAccountId(), mapper.toNotification(acc, req));
    }

    /**
     * Toggle notification read/unread.
     *
     * @param acc Account.
     * @param notificationId Notification id.
     * @param req Request.
     */
    @PatchMapping("/{notificationId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void toggleAcknowledge(
        @AuthenticationPrincipal Account acc,
        @PathVariable("notificationId") UUID notificationId,
        @Valid @RequestBody ToggleInAppNotificationRequest req) {
        // The account id comes from the authenticated principal, not the request, so the body only
        // supplies the desired read state for the path's notification.
        srvc.toggleAllAcknowledges(notificationId, acc.getId(), req.isRead());
    }

    /**
     * Marks all notification read.
     *
     * @param acc Account.
     */
    @PatchMapping
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void markAllAsRead(@AuthenticationPrincipal Account acc) {
        // There is no request body; the caller's id alone selects which notifications are marked,
        // and the endpoint answers 204.
        srvc.markAllAsReadByAccountId(acc.getId());
    }

    /**
     * Deletes notification.
     *
     * @param acc Account.
     * @param notificationId Notification id.
     */
    @PreAuthorize("hasRole('ROLE_ADMIN')")
    @DeleteMapping("/{notificationId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void delete(
        @AuthenticationPrincipal Account acc,
        @PathVariable("notificationId") UUID notificationId) {
        // Deletion is keyed by notification id alone; the admin role check above is what restricts
        // it.
        srvc.delete(notificationId);
    }

    /**
     * @param authentication Authentication.
     * @return Notifications of the account.
     */
    @SubscribeMapping("/topic/notifications")
    public Collection<InAppNotificationResponse> list(Authentication authentication) {
        // The cast assumes the security principal is an Account; any other principal type fails
        // here with a ClassCastException.
        Account acc = (Account)authentication.getPrincipal();

        // The set of read ids is fetched once and captured by the mapper's function, which flags
        // each notification as read if its id is in that set. For example, with read set {A} and
        // notifications A and B, A maps to read=true and B to read=false.
        return CollectionUtils.mapToList(srvc.notificationByAccount(acc.getId()),
            mapper.toNotificationResponse(srvc.readNotificationByAccount(acc.getId())));
    }
}
