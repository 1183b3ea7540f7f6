package org.renvano.gmc.connector.ignite3.eventlog.converter;

import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

/**
 * Mix-in class associates builder with {@link org.apache.ignite3.internal.eventlog.event.EventBuilder}.
 */
@JsonPOJOBuilder(withPrefix = "")
public interface EventBuilderMixin {
    // No-op.
}
