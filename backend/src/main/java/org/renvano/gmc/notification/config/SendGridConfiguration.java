package org.renvano.gmc.notification.config;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/** SendGrid settings ({@code sendgrid.api-key}, {@code sendgrid.from}). */
@Data
@Configuration
@ConfigurationProperties("sendgrid")
@Accessors(chain = true)
public class SendGridConfiguration {
    //~ Instance fields --------------------------------------------------------
    /** SendGrid API key. */
    private String apiKey;

    /** Sender address. */
    private String from;

    //~ Methods ----------------------------------------------------------------
    /** {@inheritDoc} Hides the API key. */
    @Override public String toString() {
        return "SendGridConfiguration [from=" + from + ']';
    }
}
