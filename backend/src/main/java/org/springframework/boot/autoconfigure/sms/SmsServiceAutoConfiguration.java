/*
 * Supplies the application's ISmsService bean. The nested configuration imports
 * VonageConfiguration only when both Vonage credential properties are set. The NoopSmsService
 * fallback is registered only if no other ISmsService bean has been defined by the time its
 * missing-bean check runs.
 */
package org.springframework.boot.autoconfigure.sms;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.services.ISmsService;
import org.renvano.gmc.services.NoopSmsService;
import org.springframework.boot.autoconfigure.condition.AnyNestedCondition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ConfigurationCondition;
import org.springframework.context.annotation.Import;

@Configuration(proxyBeanMethods = false)
@RequiredArgsConstructor
public class SmsServiceAutoConfiguration {

    /**
     * Acts as the fallback: any other ISmsService bean, including one contributed through
     * VonageConfiguration, makes this method skipped.
     */
    @Bean
    @ConditionalOnMissingBean(ISmsService.class)
    public ISmsService noopService() {
        return new NoopSmsService();
    }

    /** Imports the Vonage SMS configuration when its credentials are configured. */
    @Configuration(proxyBeanMethods = false)
    @Conditional(VonageClientCondition.class)
    @Import(VonageConfiguration.class)
    protected static class VonageSmsServiceConfiguration {
    }

    private static class VonageClientCondition extends AnyNestedCondition {

        VonageClientCondition() {
            // PARSE_CONFIGURATION evaluates the condition while the configuration class is parsed,
            // so when it fails the @Import is never processed and VonageConfiguration is not
            // loaded at all.
            super(ConfigurationCondition.ConfigurationPhase.PARSE_CONFIGURATION);
        }

        /**
         * Both nexmo.creds.api-key and nexmo.creds.api-secret must be present and not equal to
         * false; with only the key set, nothing is imported.
         */
        @ConditionalOnProperty(prefix = "nexmo.creds", name = {"api-key", "api-secret"})
        static class VonageProperties {
        }

    }

}
