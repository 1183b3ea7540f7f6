/*
 * Customizes the Spring Jackson builder so every mapper built from it shares the same rules:
 * IgniteUuid values travel as strings, empty beans and unknown properties no longer fail, and the
 * event-log types get their mixins. The primary JSON mapper and the Smile mapper both take these
 * settings from the one injected builder.
 */
package org.renvano.gmc.config;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.apache.ignite.lang.IgniteUuid;
import org.apache.ignite3.internal.eventlog.api.Event;
import org.apache.ignite3.internal.eventlog.event.EventBuilder;
import org.apache.ignite3.internal.eventlog.event.EventUser;
import org.renvano.gmc.connector.ignite3.eventlog.converter.EventBuilderMixin;
import org.renvano.gmc.connector.ignite3.eventlog.converter.EventMixin;
import org.renvano.gmc.connector.ignite3.eventlog.converter.EventUserMixin;
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

@Configuration
public class ObjectMapperConfiguration {

    @Bean
    public Jackson2ObjectMapperBuilderCustomizer jsonCustomizer() {
        // Registering on the builder, not on one mapper, means both mappers defined below pick up
        // these IgniteUuid handlers.
        return builder -> builder.serializerByType(IgniteUuid.class, IGNITE_UUID_SERIALIZER)
            .deserializerByType(IgniteUuid.class, IGNITE_UUID_DESERIALIZER)
            .postConfigurer(om -> {
                    // postConfigurer runs after the builder has applied its own settings, so these
                    // features and mixins are the last to be set on each mapper.
                    om.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
                        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                        .addMixIn(Event.class, EventMixin.class)
                        .addMixIn(EventBuilder.class, EventBuilderMixin.class)
                        .addMixIn(EventUser.class, EventUserMixin.class)
                    ;
                }
            )
            ;
    }

    @Bean
    @Primary
    ObjectMapper jacksonObjectMapper(Jackson2ObjectMapperBuilder builder) {
        // Passing false keeps the builder producing a plain JSON mapper rather than an XML one;
        // @Primary makes it the mapper injected when no qualifier is given.
        return builder.createXmlMapper(false).build();
    }

    @Bean("smileObjectMapper")
    public ObjectMapper smileObjectMapper(Jackson2ObjectMapperBuilder builder) {
        // The Smile mapper starts from a fresh Smile builder for the binary format, and the next
        // line copies the customized JSON settings onto it.
        ObjectMapper smileMapper = Jackson2ObjectMapperBuilder.smile().build();
        builder.configure(smileMapper);
        return smileMapper;
    }

    public static final JsonSerializer<IgniteUuid> IGNITE_UUID_SERIALIZER = new JsonSerializer<IgniteUuid>() {
        @Override public void serialize(IgniteUuid uid, JsonGenerator gen, SerializerProvider ser) throws IOException {
            // Writes the toString form, which the deserializer below reads back through
            // fromString.
            gen.writeString(uid.toString());
        }
    };

    public static final JsonDeserializer<IgniteUuid> IGNITE_UUID_DESERIALIZER = new JsonDeserializer<IgniteUuid>() {
        @Override public IgniteUuid deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Only string tokens are parsed, with surrounding whitespace trimmed first, so a value
            // such as " id " is accepted.
            if (p.currentToken() == JsonToken.VALUE_STRING)
                return IgniteUuid.fromString(p.getText().trim());

            // Any other token, such as a number or object, goes to the context's unexpected-token
            // handling, which by default reports a mismatched-input error.
            return (IgniteUuid)ctxt.handleUnexpectedToken(IgniteUuid.class, p);
        }
    };
}
