package org.renvano.gmc.notification.service;

import jakarta.mail.internet.MimeMessage;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.notification.Notification;
import org.renvano.gmc.notification.config.MailTemplatesConfiguration;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

/** This service sends notification by email over SMTP ({@code spring.mail.*}). */
public class JavaMailService extends MailService {
    //~ Instance fields --------------------------------------------------------
    /** Actual mail sender. */
    private final JavaMailSender mailSnd;

    //~ Constructors -----------------------------------------------------------
    public JavaMailService(JavaMailSender mailSnd, MailTemplatesConfiguration templatesCfg) {
        super(templatesCfg);
        this.mailSnd = mailSnd;
    }

    //~ Methods ----------------------------------------------------------------
    /**
     * Sends one email. The subject is the formatted notification code, the body the formatted message.
     *
     * @param notification Notification object.
     * @param recipient Recipient's email address.
     * @param template Template id (used by template-based providers only).
     * @param summary Email subject.
     * @param text Email body.
     * @throws Exception if there problem with mail sending.
     */
    @Override void send(Notification notification, String recipient, String template, String summary, String text)
        throws Exception {
        MimeMessage msg = mailSnd.createMimeMessage();
        MimeMessageHelper helper = new MimeMessageHelper(msg, "UTF-8");

        if (mailSnd instanceof JavaMailSenderImpl impl && !F.isEmpty(impl.getUsername()))
            helper.setFrom(impl.getUsername());
        else
            msg.setFrom(); // From "mail.from" of the session (spring.mail.properties.mail.from).

        helper.setTo(recipient);
        helper.setSubject(summary);
        helper.setText(text);

        if (!F.isEmpty(notification.getReplyTo()))
            helper.setReplyTo(notification.getReplyTo());

        mailSnd.send(msg);
    }

    /** Test mail sender: connects to the SMTP server. */
    @Override public void testConnection() throws Exception {
        if (mailSnd instanceof JavaMailSenderImpl impl)
            impl.testConnection();
    }
}
