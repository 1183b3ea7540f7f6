package org.renvano.gmc.connector.ignite3.eventlog.dto;

import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Eventlog channel configuration.
 */
@Data
@Builder(toBuilder = true)
@Accessors(chain = true)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class EventlogChannelConfiguration {
    /** Empty configuration. */
    public static final EventlogChannelConfiguration EMPTY = EventlogChannelConfiguration
        .builder()
        .build();
    /** Channel name. */
    private String name;

    /** Whether channel is enabled. */
    private boolean enabled;

    /** Names of enabled event types. */
    private Set<String> eventTypes;
}
