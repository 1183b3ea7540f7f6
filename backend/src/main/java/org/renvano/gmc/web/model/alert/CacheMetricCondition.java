package org.renvano.gmc.web.model.alert;

import jakarta.validation.constraints.NotEmpty;

import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Cache metric alert condition.
 */
public class CacheMetricCondition extends MetricCondition {
    /** Cache id. */
    @NotEmpty
    private String cacheId;

    /** @return Cache id */
    public String getCacheId() {
        return cacheId;
    }

    /** @param cacheId New cache id value. */
    public CacheMetricCondition setCacheId(String cacheId) {
        this.cacheId = cacheId;

        return this;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return S.toString(CacheMetricCondition.class, this);
    }
}
