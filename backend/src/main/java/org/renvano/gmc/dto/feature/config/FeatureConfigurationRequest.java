package org.renvano.gmc.dto.feature.config;

import lombok.Data;
import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Request of an administrator to switch cluster features; {@code null} keeps the current value.
 */
@Data
public class FeatureConfigurationRequest {
    /** Metrics collection. */
    private Boolean metricsEnabled;

    /** Tracing. */
    private Boolean tracesEnabled;

    /** Compute tasks monitoring. */
    private Boolean computeEnabled;

    /** Running queries monitoring. */
    private Boolean runningQueriesEnabled;

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(FeatureConfigurationRequest.class, this);
    }
}
