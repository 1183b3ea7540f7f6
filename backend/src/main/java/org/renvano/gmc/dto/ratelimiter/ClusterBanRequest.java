/*
 * Chainable request model giving a ban period, which @Positive rejects when zero or negative, and
 * a ban type.
 */
package org.renvano.gmc.dto.ratelimiter;

import jakarta.validation.constraints.Positive;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Ban cluster request model.
 *
 */
@Data
@Accessors(chain = true)
public class ClusterBanRequest {
    /** Ban period. */
    @Positive
    private long banPeriod;

    /**
     * Stays LIMIT unless the request sets another type.
     */
    private ClusterBanType banType = ClusterBanType.LIMIT;

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(ClusterBanRequest.class, this);
    }
}
