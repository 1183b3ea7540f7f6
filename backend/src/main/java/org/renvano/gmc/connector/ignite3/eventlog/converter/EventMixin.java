package org.renvano.gmc.connector.ignite3.eventlog.converter;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import org.apache.ignite3.internal.eventlog.event.EventBuilder;

/**
 * Mix-in class associates Jackson builder with {@link org.apache.ignite3.internal.eventlog.api.Event} class.
 */
@JsonDeserialize(builder = EventBuilder.class)
public interface EventMixin {
    // No-op.
}
