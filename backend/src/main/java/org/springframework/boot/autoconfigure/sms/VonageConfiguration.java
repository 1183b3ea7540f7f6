/*
 * Registers an ISmsService bean that sends each notification as one SMS per recipient through the
 * Vonage REST API. The credentials and sender come from the bound properties, and a property can
 * override the base address. The text is built once from the notification's message code, read as
 * a template over the notification itself. A reply without a messages list, or any message whose
 * status is not "0", throws. That stops the loop, so later recipients get nothing.
 */
package org.springframework.boot.autoconfigure.sms;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.ignite.internal.util.typedef.F;
import org.renvano.gmc.messages.GmcMessageSource;
import org.renvano.gmc.notification.Notification;
import org.renvano.gmc.services.ISmsService;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClient;

/** Vonage (Nexmo) SMS sender, configured by {@code nexmo.creds.*}. */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(VonageProperties.class)
public class VonageConfiguration {
    /**
     * @param props Vonage credentials and sender.
     * @param baseUrl Vonage REST API address.
     * @return SMS sender over the Vonage SMS API.
     */
    @Bean
    public ISmsService vonageSmsService(VonageProperties props,
        @Value("${nexmo.base-url:https://rest.nexmo.com}") String baseUrl) {
        // The client is created once with the base address, so the relative paths used below
        // resolve against it.
        return new VonageSmsService(props, RestClient.create(baseUrl));
    }

    /** Sends notifications as SMS through the Vonage SMS API. */
    @Slf4j
    @RequiredArgsConstructor
    static class VonageSmsService implements ISmsService {
        /** Vonage credentials and sender. */
        private final VonageProperties props;

        /** REST client of the Vonage API. */
        private final RestClient client;

        /** {@inheritDoc} */
        @Override public void send(Notification ntf) {
            // With no recipients, no template is parsed and no request is made.
            if (F.isEmpty(ntf.getRecipients()))
                return;

            // The localized message is parsed with {{ and }} as template delimiters, and each
            // expression inside is evaluated against the notification as root object. For example,
            // {{descriptor}} would read the notification's descriptor property.
            String text = new SpelExpressionParser()
                .parseExpression(GmcMessageSource.message(ntf.getDescriptor().messageCode()),
                    new TemplateParserContext("{{", "}}"))
                .getValue(new StandardEvaluationContext(ntf), String.class);

            for (String phone : ntf.getRecipients()) {
                MultiValueMap<String, String> form = new LinkedMultiValueMap<>();

                form.add("api_key", props.getApiKey());
                form.add("api_secret", props.getApiSecret());
                form.add("from", props.getFrom());
                form.add("to", phone);
                form.add("text", text);

                Map<?, ?> res = client.post().uri("/sms/json")
                    .contentType(MediaType.APPLICATION_FORM_URLENCODED)
                    .body(form)
                    .retrieve()
                    .body(Map.class);

                Object msgs = res == null ? null : res.get("messages");

                // Every entry of the messages list must report status "0". The status is compared
                // as a string, so both a numeric and a textual zero pass.
                if (msgs instanceof Iterable<?> it) {
                    for (Object m : it) {
                        Map<?, ?> msg = (Map<?, ?>)m;

                        if (!"0".equals(String.valueOf(msg.get("status"))))
                            throw new IllegalStateException("Failed to send SMS [to=" + phone + ", error=" +
                                msg.get("error-text") + ']');
                    }
                }
                else
                    throw new IllegalStateException("Unexpected Vonage response: " + res);
            }
        }

        /** Checks the credentials by reading the account balance. */
        @Override public void testConnection() {
            // Only the HTTP status matters. retrieve() throws on an error status by default, so
            // bad credentials surface as an exception, and the body is discarded.
            client.get()
                .uri(b -> b.path("/account/get-balance")
                    .queryParam("api_key", props.getApiKey())
                    .queryParam("api_secret", props.getApiSecret())
                    .build())
                .retrieve()
                .toBodilessEntity();
        }
    }
}
