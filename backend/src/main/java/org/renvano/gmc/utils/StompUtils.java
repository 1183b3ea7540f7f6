package org.renvano.gmc.utils;

import org.renvano.gmc.common.StompDestinationPatterns;

/**
 * Helpers for destinations sent through an external STOMP broker relay, whose destination names
 * use "." rather than "/" as the separator after the broker prefix.
 */
public final class StompUtils {
    /** Broker destination prefix. */
    private static final String BROKER_PREFIX = StompDestinationPatterns.TOPIC_PREFIX + '/';

    /** */
    private StompUtils() {
        // No-op.
    }

    /**
     * @param dest Destination.
     * @return {@code True} if the destination is not under the broker prefix.
     */
    public static boolean hasNotBrokerPrefix(String dest) {
        return dest == null || !dest.startsWith(BROKER_PREFIX);
    }

    /**
     * Replaces "/" with "." in the part of the destination after the broker prefix.
     *
     * @param dest Destination.
     * @return Escaped destination (unchanged if it is not under the broker prefix).
     */
    public static String escapeDestination(String dest) {
        if (hasNotBrokerPrefix(dest))
            return dest;

        return BROKER_PREFIX + dest.substring(BROKER_PREFIX.length()).replace('/', '.');
    }
}
