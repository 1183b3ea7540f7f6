package org.renvano.gmc.services.ratelimiter;

/**
 * Enum to describe che cluster's rate limiter state.
 */
public enum RateLimiterState {
    /**
     * After this limit is reached, too many incoming messages connections will be disabled.
     */
    HARD_LIMIT_REACHED,

    /**
     * After this limit is reached, a warning message is sent to the cluster.
     */
    SOFT_LIMIT_REACHED,

    /**
     * After this limit won't be reached, the messages in all executors are processed without separation.
     */
    NO_LIMIT_REACHED
}
