/*
 * Picks which IMailService beans the context gets from configuration properties. A SendGrid sender
 * is created when sendgrid.api-key and sendgrid.from are both set, and a JavaMail sender when
 * spring.mail.host is set. A no-op service is created when neither of those produced an
 * IMailService bean. If both property sets are present, both property-gated beans are registered.
 * The nested MailServiceCondition matches when either property set is present.
 */
package org.renvano.gmc.notification.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.renvano.gmc.notification.service.JavaMailService;
import org.renvano.gmc.notification.service.NoopMailService;
import org.renvano.gmc.notification.service.SendGridService;
import org.renvano.gmc.services.IMailService;
import org.springframework.boot.autoconfigure.condition.AnyNestedCondition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ConfigurationCondition;
import org.springframework.mail.javamail.JavaMailSender;

/**
 * Autoconfiguration of mail services.
 *
 * List of supported mail services is defined in the {@link MailServiceCondition}.
 */
@Configuration
public class MailServiceAutoConfiguration {

    //~ Methods ----------------------------------------------------------------
    @Bean
    @ConditionalOnProperty(prefix = "sendgrid", name = {"api-key", "from"})
    public IMailService sendGridMailService(SendGridConfiguration cfg,
        MailTemplatesConfiguration templatesCfg,
        ObjectMapper mapper) {
        // The SendGrid client is built from the API key inside the service constructor, so a
        // missing key fails at bean creation.
        return new SendGridService(cfg, templatesCfg, mapper);
    }

    /**
     * Gated on the same spring.mail.host property that Spring Boot's mail autoconfiguration uses
     * to provide the injected JavaMailSender.
     */
    @Bean
    @ConditionalOnProperty("spring.mail.host")
    public IMailService javaMailService(JavaMailSender mailSnd, MailTemplatesConfiguration templatesCfg) {
        return new JavaMailService(mailSnd, templatesCfg);
    }

    @Bean
    @ConditionalOnMissingBean(IMailService.class)
    public IMailService noopMailService() {
        return new NoopMailService();
    }

    //~ Static fields/initializers ---------------------------------------------
    /** Mail Service autoconfiguration condition. */
    public static class MailServiceCondition extends AnyNestedCondition {

        //~ Constructors -------------------------------------------------------
        MailServiceCondition() {
            // PARSE_CONFIGURATION evaluates the nested property checks while configuration classes
            // are parsed; any one matching nested class satisfies the whole condition.
            super(ConfigurationCondition.ConfigurationPhase.PARSE_CONFIGURATION);
        }

        //~ Static fields/initializers -----------------------------------------
        /** Satisfied if {@code sendgrid.api-key, sendgrid.from} are provided. */
        @ConditionalOnProperty(prefix = "sendgrid", name = {"api-key", "from"})
        static class SendGrid {}

        /** Satisfied if {@code spring.mail.host} is provided. */
        @ConditionalOnProperty("spring.mail.host")
        static class JavaMail {}
    }
}
