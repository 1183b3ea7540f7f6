/*
 * Supplies a message source for notification texts and a US-locale accessor over whichever
 * MessageSource bean is injected.
 */
package org.renvano.gmc.notification.config;

import java.util.Locale;

import org.renvano.gmc.messages.WildcardReloadableResourceBundleMessageSource;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.MessageSourceAccessor;

@Configuration
public class MessageSourceConfiguration {

    //~ Methods ----------------------------------------------------------------
    @Bean
    @ConditionalOnMissingBean(name = "messageSource")
    public MessageSource messageSource() {
        // Created only when no bean named messageSource already exists.
        WildcardReloadableResourceBundleMessageSource msgSrc =
            new WildcardReloadableResourceBundleMessageSource();

        // The classpath*: prefix lets matching notifications bundles be collected from every
        // classpath root.
        msgSrc.setBasenames("classpath*:i18/notifications*");
        // UTF-8 lets bundle files hold non-ASCII text directly.
        msgSrc.setDefaultEncoding("UTF-8");

        return msgSrc;
    }

    @Bean
    public MessageSourceAccessor getMessageSourceAccessor(MessageSource msgSrc) {
        // Lookups through this accessor that give no locale resolve against Locale.US.
        return new MessageSourceAccessor(msgSrc, Locale.US);
    }
}
