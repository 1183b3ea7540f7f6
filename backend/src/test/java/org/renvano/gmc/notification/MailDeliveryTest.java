package org.renvano.gmc.notification;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.StreamSupport;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.sun.net.httpserver.HttpServer;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.Test;
import org.renvano.gmc.dto.NotificationConfiguration;
import org.renvano.gmc.dto.notification.NotificationRequest;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.notification.Notification;
import org.renvano.gmc.notification.dto.NotificationDescriptor;
import org.renvano.gmc.repositories.notification.NotificationRequestRepository;
import org.renvano.gmc.services.NotificationConfigurationsService;
import org.renvano.gmc.services.NotificationRequestService;
import org.renvano.gmc.web.model.notifications.NotificationProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * E-mail over SMTP (GreenMail on {@code test.smtp-port}) and SMS over the Vonage SMS API (a stand-in on
 * {@code test.vonage-port}); both start before the program, as AbstractAppTest's settings point at them.
 */
class MailDeliveryTest extends AbstractNotificationTest {
    /** Form bodies the Vonage stand-in received on /sms/json. */
    private static final BlockingQueue<String> SMS = new LinkedBlockingQueue<>();

    static {
        try {
            HttpServer vonage = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("test.vonage-port", 3026)), 0);

            vonage.createContext("/sms/json", ex -> {
                SMS.add(URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
                byte[] res = "{\"message-count\":\"1\",\"messages\":[{\"status\":\"0\"}]}".getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("Content-Type", "application/json");
                ex.sendResponseHeaders(200, res.length);
                ex.getResponseBody().write(res);
                ex.close();
            });
            vonage.start();
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Channels. */
    @Autowired
    private NotificationConfigurationsService channels;

    /** Queued mails. */
    @Autowired
    private NotificationRequestRepository queue;

    /** Retry of the queued mails. */
    @Autowired
    private NotificationRequestService retry;

    /** An account created by the admin gets its welcome mail. */
    @Test
    void accountEventMail() throws Exception {
        String email = newUser();

        MimeMessage msg = mailTo(email);
        assertThat(msg.getSubject()).isEqualTo("Your Control Center account");
        assertThat(msg.getFrom()[0].toString()).isEqualTo("control-center@test.local");
        assertThat(GreenMailUtil.getBody(msg)).contains("Hello Ann Lee", "Sign in at http://");
    }

    /** An alert event is mailed and texted to the recipients of the alert's channels. */
    @Test
    void alertMailAndSms() throws Exception {
        UUID cid = attachCluster("prod-east");
        UUID mailCh = channel(cid, NotificationProvider.EMAIL, "ops@test.local");
        UUID smsCh = channel(cid, NotificationProvider.SMS, "+15550001");

        createAlert(signIn(ADMIN, PWD), cid, ",\"notificationChannelIds\":[\"" + mailCh + "\",\"" + smsCh + "\"]");
        metric(cid, System.currentTimeMillis(), 1);

        MimeMessage msg = mailTo("ops@test.local");
        assertThat(msg.getSubject()).isEqualTo("[ALERTING] Alert on cluster prod-east");
        assertThat(GreenMailUtil.getBody(msg)).contains(METRIC);

        String sms = SMS.poll(10, TimeUnit.SECONDS);
        assertThat(sms).contains("to=+15550001", "api_key=test-key", "text=[ALERTING] prod-east: \"" + METRIC);
    }

    /** A mail the SMTP server did not take is queued and sent by the retry once the server is back, past one that fails. */
    @Test
    void failedMailQueuedAndRetried() throws Exception {
        smtp.stop();

        String email;

        try {
            email = newUser();

            for (int i = 0; i < 100 && !queued(email); i++)
                Thread.sleep(100);

            assertThat(queued(email)).isTrue();
        }
        finally {
            smtp = startSmtp();
        }

        NotificationRequest req = StreamSupport.stream(queue.findAll().spliterator(), false)
            .filter(r -> r.getNotification().getRecipients().contains(email)).findFirst().orElseThrow();
        Notification failing = new Notification(req.getNotification().getOrigin(), Set.of("a@test.local, b@test.local"),
            req.getNotification().getDescriptor(), req.getNotification().getSource());
        UUID failingId = UUID.randomUUID();

        // Older than the good one and never sent: the good one goes out all the same.
        queue.save(failingId, new NotificationRequest().setId(failingId).setTimestamp(req.getTimestamp() - 1).setNotification(failing));

        ReflectionTestUtils.invokeMethod((Object)AopTestUtils.getTargetObject(retry), "processNotificationRequests");

        assertThat(mailTo(email).getSubject()).isEqualTo("Your Control Center account");
        assertThat(queued(email)).isFalse();
        assertThat(queue.existsById(failingId)).isTrue();
        queue.deleteById(failingId);
    }

    /** @return Whether a mail to the address waits in the queue. */
    private boolean queued(String email) {
        return StreamSupport.stream(queue.findAll().spliterator(), false)
            .anyMatch(r -> r.getNotification().getRecipients().contains(email));
    }

    /** Every mail and SMS has its subject and body text, and their {{expressions}} parse. */
    @Test
    void everyDescriptorHasTexts() {
        for (NotificationDescriptor desc : NotificationDescriptor.values()) {
            for (String code : List.of(desc.subjectCode(), desc.messageCode())) {
                String text = GmcMessageSource.message(code);

                assertThat(text).as(code).isNotBlank().isNotEqualTo(code);
                assertThat(new SpelExpressionParser().parseExpression(text, new TemplateParserContext("{{", "}}"))).isNotNull();
            }
        }
    }

    /** @return E-mail of a new user registered by the admin. */
    private String newUser() {
        String email = newEmail();

        assertThat(signIn(ADMIN, PWD).json("PUT", "/api/v1/admin/users",
            "{\"email\":\"" + email + "\",\"password\":\"" + PWD + "\",\"firstName\":\"Ann\",\"lastName\":\"Lee\"}")
            .statusCode()).isEqualTo(200);

        return email;
    }

    /** @return Id of a new notification channel (no endpoint yet: saved through the service). */
    private UUID channel(UUID clusterId, NotificationProvider type, String recipient) {
        UUID id = UUID.randomUUID();

        channels.save(new NotificationConfiguration().setId(id).setClusterId(clusterId).setTag(type.name())
            .setType(type).setRecipients(Set.of(recipient)));

        return id;
    }

    /** @return First mail received for the address (waits up to 10 s). */
    private static MimeMessage mailTo(String email) throws Exception {
        for (int i = 0; i < 100; i++) {
            List<MimeMessage> msgs = List.of(smtp.getReceivedMessagesForDomain(email));

            if (!msgs.isEmpty())
                return msgs.get(0);

            Thread.sleep(100);
        }

        throw new AssertionError("No mail to " + email);
    }
}
