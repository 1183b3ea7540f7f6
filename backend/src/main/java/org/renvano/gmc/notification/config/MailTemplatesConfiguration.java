/*
 * Binds notifications.mail properties into a default template identifier and a map of
 * per-notification templates, used by MailService to choose a template.
 */
package org.renvano.gmc.notification.config;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Data
@Configuration
@ConfigurationProperties("notifications.mail")
@Accessors(chain = true)
public class MailTemplatesConfiguration {
    //~ Instance fields --------------------------------------------------------
    private String defaultTemplate;

    /**
     * Keys are compared with the descriptor's toString(); a null or empty map means
     * defaultTemplate is always used.
     */
    private Map<String, String> templates;

    //~ Methods ----------------------------------------------------------------
    /** {@inheritDoc} */
    @Override public String toString() {
        // Delegates to Ignite's S.toString helper to render the fields.
        return S.toString(MailTemplatesConfiguration.class, this);
    }
}
