/*
 * Immutable event-log settings, built through a Lombok builder that Jackson also uses for JSON
 * reading.
 */
package org.renvano.gmc.ignite3.eventlog.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Collections;
import java.util.Set;

import lombok.Builder;
import lombok.Data;

@Data
@Builder(toBuilder = true)
@JsonDeserialize(builder = EventlogConfiguration.EventlogConfigurationBuilder.class)
public class EventlogConfiguration {

    private final boolean runningQueriesEnabled;

    private final long runningQueriesDuration;

    /**
     * Empty, not null, when the builder or JSON leaves it unset.
     */
    @Builder.Default
    private final Set<String> enabledEvents = Collections.emptySet();

    /**
     * Unprefixed builder methods let JSON property names map straight onto fields.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class EventlogConfigurationBuilder {
    }
}
