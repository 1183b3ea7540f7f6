package org.renvano.gmc.services;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.time.Clock;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.renvano.gmc.config.ApplicationConfiguration;
import org.renvano.gmc.dto.notification.NotificationRequest;
import org.renvano.gmc.notification.INotificationDescriptor;
import org.renvano.gmc.notification.Notification;
import org.renvano.gmc.repositories.notification.NotificationRequestRepository;
import org.springframework.stereotype.Service;

/**
 * Mail notification service.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class NotificationService implements MeterBinder {
    private final Clock clock;
    private final ApplicationConfiguration appCfg;
    private final IMailService mailSrvc;
    private final ISmsService smsSrvc;
    private final NotificationRequestRepository notificationReqRepo;
    private Counter mailsCounter;

    /**
     * Send email with implicitly generated base url required by templates.
     */
    public void sendEmail(INotificationDescriptor desc, Set<String> emails, Object src) {
        sendEmail(desc, emails, src, null);
    }

    /**
     * Send email with implicitly generated base url required by templates.
     *
     * @param desc    Notification descriptor.
     * @param emails  Emails set.
     * @param src     Source object.
     * @param replyTo Reply mail.
     */
    public void sendEmail(INotificationDescriptor desc, Set<String> emails, Object src, String replyTo) {
        try {
            Notification notification = new Notification(appCfg.baseUrl(), emails, desc, src, replyTo);
            sendEmailWithRetry(notification);
        }
        catch (Throwable ignored) {
            // no-op
        }
    }

    /**
     * Send Email without retries if fail.
     *
     * @param desc    Notification descriptor.
     * @param emails  Emails set.
     * @param src     Source object.
     * @param replyTo Reply mail.
     */
    public void sendEmailUnsafe(INotificationDescriptor desc, Set<String> emails,
        Object src, String replyTo) throws Exception {
        Notification notification = new Notification(appCfg.baseUrl(), emails, desc, src, replyTo);

        sendEmailUnsafe(notification);
    }

    /**
     * Send email without retries if failed.
     *
     * @param notification Notification descriptor.
     */
    public void sendEmailUnsafe(Notification notification) throws Exception {
        try {
            this.mailsCounter.increment();
            mailSrvc.send(notification);
        }
        catch (Throwable ex) {

            log.error("Failed to send emails [type={}, email(s)={}]",
                notification.getDescriptor(), notification.getRecipients(), ex);
            throw ex;
        }
    }

    /**
     * Send notification with retry.
     *
     * @param notification Notification.
     */
    public void sendEmailWithRetry(Notification notification) throws Exception {
        try {
            sendEmailUnsafe(notification);
        }
        catch (Throwable ex) {
            try {
                submitToQueue(notification);
            }
            catch (RuntimeException e) {
                ex.addSuppressed(e);
            }
            throw ex;
        }
    }

    /**
     * Send sms with implicitly generated base url.
     *
     * @param desc   notification descriptor
     * @param phones recipients phones
     * @param src    source object
     */
    public void sendSms(INotificationDescriptor desc, Set<String> phones, Object src) {
        try {
            Notification notification = new Notification(appCfg.baseUrl(), phones, desc, src, null);
            smsSrvc.send(notification);
        }
        catch (Throwable ex) {
            log.error("Failed to send sms [type={}, phones(s)={}]", desc, phones, ex);
        }
    }

    private void submitToQueue(Notification notification) {
        UUID id = UUID.randomUUID();

        NotificationRequest notificationReq = new NotificationRequest()
            .setId(id)
            .setTimestamp(clock.millis())
            .setNotification(notification);

        notificationReqRepo.save(id, notificationReq);
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        this.mailsCounter = registry.counter("mails.sent.count");
    }
}
