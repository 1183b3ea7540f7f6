package org.renvano.gmc.notification.service;

import java.net.HttpURLConnection;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sendgrid.Method;
import com.sendgrid.Request;
import com.sendgrid.Response;
import com.sendgrid.SendGrid;
import com.sendgrid.helpers.mail.Mail;
import com.sendgrid.helpers.mail.objects.Email;
import com.sendgrid.helpers.mail.objects.Personalization;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.notification.Notification;
import org.renvano.gmc.notification.config.MailTemplatesConfiguration;
import org.renvano.gmc.notification.config.SendGridConfiguration;

/** This service sends notification by sending email via SendGrid. */
public class SendGridService extends MailService {
    //~ Instance fields --------------------------------------------------------
    /** SendGrid configuration. */
    private final SendGridConfiguration sendGridCfg;

    /** Actual SendGrid mail sender. */
    private final SendGrid sg;

    /** Mapper object. */
    private final ObjectMapper mapper;

    //~ Constructors -----------------------------------------------------------
    public SendGridService(SendGridConfiguration sendGridCfg, MailTemplatesConfiguration templatesCfg,
        ObjectMapper mapper) {
        super(templatesCfg);
        this.mapper = mapper;
        this.sendGridCfg = sendGridCfg;
        this.sg = new SendGrid(sendGridCfg.getApiKey());
    }

    //~ Methods ----------------------------------------------------------------
    /**
     * See {@link com.sendgrid.SendGrid#api} method for details.
     *
     * @param notification Notification object. Its members are available in the email templates.
     * @param recipient Recipient's email address.
     * @param template Template id.
     * @param summary Email subject - formatted notification code.
     * @param text Email body - formatted notification message (with expressions from the {@code notification}.
     * @throws Exception if there problem with mail sending.
     */
    @Override void send(Notification notification, String recipient, String template, String summary, String text)
        throws Exception {
        Personalization personalization = new Personalization();

        personalization.addTo(new Email(recipient));
        personalization.addDynamicTemplateData("summary", summary);
        personalization.addDynamicTemplateData("text", text);
        personalization.addDynamicTemplateData("source", notification.getSource());
        personalization.addDynamicTemplateData("origin", notification.getOrigin());

        Mail mail = new Mail();

        mail.setFrom(new Email(sendGridCfg.getFrom()));
        mail.setTemplateId(template);
        mail.addPersonalization(personalization);

        if (!F.isEmpty(notification.getReplyTo()))
            mail.setReplyTo(new Email(notification.getReplyTo()));

        Request req = new Request();

        req.setMethod(Method.POST);
        req.setEndpoint("mail/send");
        req.setBody(mapper.writeValueAsString(mail));

        Response res = sg.api(req);

        if (res.getStatusCode() != HttpURLConnection.HTTP_ACCEPTED)
            throw new RuntimeException(res.getBody());
    }

    /** Test mail sender. Should produce Unsupported Media Type error by sending empty request. */
    @Override public void testConnection() throws Exception {
        Request req = new Request();
        req.setMethod(Method.POST);
        req.setEndpoint("mail/send");

        Response res = sg.api(req);

        // Test that we can send a request, but can't produce from it an email.
        if (res.getStatusCode() != HttpURLConnection.HTTP_UNSUPPORTED_TYPE)
            throw new RuntimeException(res.getBody());
    }
}
