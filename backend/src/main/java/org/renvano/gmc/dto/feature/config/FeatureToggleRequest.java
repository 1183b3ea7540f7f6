package org.renvano.gmc.dto.feature.config;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;
import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Request to the agent to switch a feature on or off.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class FeatureToggleRequest extends AbstractFeatureRequest {
    /** Whether the feature must be enabled. */
    private boolean enabled;

    /** {@inheritDoc} */
    @Override public String getType() {
        return enabled ? "enable" : "disable";
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(FeatureToggleRequest.class, this);
    }
}
