package org.renvano.gmc.connector.ignite3.eventlog.converter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.ignite3.internal.eventlog.event.EventUser;

/**
 * Mix-in class associates fields with {@link EventUser} class.
 */
public interface EventUserMixin {
    /**
     * @return Username.
     */
    @JsonProperty("username")
    public abstract String username();

    /**
     * @return Authentication provider.
     */
    @JsonProperty("authenticationProvider")
    public abstract String authenticationProvider();

    /**
     * @param username Username.
     * @param authenticationProvider Authentication provider.
     * @return Event user instance.
     */
    @JsonCreator
    public static EventUser of(
        @JsonProperty("username") String username,
        @JsonProperty("authenticationProvider") String authenticationProvider
    ) {
        throw new RuntimeException("Should not be called.");
    }
}
