/*
 * Replaces the GridGain 9 event types (org.renvano.internal.eventlog.api.RenvaNoEventType, renamed GridGain 9
 * internals, not served by any registry). Called members only: initialize(). The event types that only GridGain 9
 * clusters emit are not known here; the Apache Ignite 3.1 clusters this build talks to emit only
 * org.apache.ignite3.internal.eventlog.api.IgniteEventType types, so no constant is declared.
 */
package org.renvano.internal.eventlog.api;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.ignite3.internal.eventlog.event.EventTypeRegistry;

/**
 * Event types of RenvaNo 9 clusters on top of Ignite's own.
 */
public enum RenvaNoEventType {
    ;

    /**
     * Registers these event types in Ignite's event type registry, so that events of these types can be built
     * (deserialized).
     */
    public static void initialize() {
        EventTypeRegistry.register(Arrays.stream(values()).map(Enum::name).collect(Collectors.toSet()));
    }
}
