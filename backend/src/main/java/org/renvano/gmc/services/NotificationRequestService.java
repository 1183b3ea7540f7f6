/*
 * Sends stored notification requests on a fixed delay. Each run counts requests stamped before the
 * current clock time and, if there are any, loads them oldest first and passes each to the
 * notification service. A request is deleted only after its send returns without throwing. The
 * scheduler lock keeps runs on several instances from overlapping.
 */
package org.renvano.gmc.services;

import java.time.Clock;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import net.javacrumbs.shedlock.spring.annotation.SchedulerLock;

import org.renvano.gmc.dto.notification.NotificationRequest;
import org.renvano.gmc.notification.config.MailServiceAutoConfiguration;
import org.renvano.gmc.repositories.notification.NotificationRequestRepository;
import org.renvano.gmc.utils.EachCallLogging;
import org.springframework.context.annotation.Conditional;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Periodically send emails stored in database {@link NotificationRequest}
 */
@Service
@Conditional(MailServiceAutoConfiguration.MailServiceCondition.class)
@RequiredArgsConstructor
@Slf4j
public class NotificationRequestService {
    private final Clock clock;
    private final NotificationRequestRepository notificationReqRepo;
    private final NotificationService notificationSrvc;

    /**
     * Sends emails found in database.
     */
    @Scheduled(fixedDelayString = "${notification.process.interval-millis:60000}")
    @SchedulerLock(name = "NotificationRequestLock")
    @EachCallLogging
    void processNotificationRequests() throws Exception {
        // One timestamp serves both queries so they share a cutoff; requests stamped at or after
        // it wait for a later run.
        long now = clock.millis();
        long reqCnt = notificationReqRepo.countByTimestampIsLessThan(now);

        if (reqCnt == 0L) {
            return; // Nothing to send.
        }

        log.info("Found {} notification requests. Start to send them.", reqCnt);

        List<NotificationRequest> requests = notificationReqRepo.findByTimestampIsLessThanOrderByTimestampAsc(now);
        for (NotificationRequest request : requests) {
            try {
                notificationSrvc.sendEmailUnsafe(request.getNotification());
            } catch (Exception e) {
                log.error("Failed to send notification request {}", request.getId(), e);
                // Skipping the delete leaves a failed request stored, so every later run retries
                // it until a send succeeds.
                continue;
            }
            notificationReqRepo.deleteById(request.getId());
        }
    }
}
