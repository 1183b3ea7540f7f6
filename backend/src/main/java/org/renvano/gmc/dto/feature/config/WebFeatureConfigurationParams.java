/*
 * Builder-made set of four optional feature flags, where each flag may be true, false or null.
 */
package org.renvano.gmc.dto.feature.config;

import lombok.Builder;
import lombok.Getter;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.jetbrains.annotations.Nullable;

@Getter
@Builder
public class WebFeatureConfigurationParams {
    /**
     * Each flag is a Boolean object rather than a boolean, so unboxing a null one in a condition
     * throws NullPointerException.
     */
    @Nullable
    private final Boolean metricsEnabled;
    @Nullable
    private final Boolean tracesEnabled;
    @Nullable
    private final Boolean computeEnabled;
    @Nullable
    private final Boolean runningQueriesEnabled;

    @Override public String toString() {
        return S.toString(WebFeatureConfigurationParams.class, this);
    }
}
