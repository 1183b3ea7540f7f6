package org.renvano.gmc.dto.ratelimiter;

/**
 * Gmc internal cluster ban type for WS rate limiter.
 *
 */
public enum ClusterBanType {
    /** Rate limit exceeded. */
    LIMIT,
    /** Manually banned. */
    BLOCK,
    /** Unknown. */
    UNKNOWN
}
