package org.renvano.gmc.feature.dto;

import lombok.Data;
import lombok.experimental.Accessors;
import org.apache.ignite.internal.util.typedef.internal.S;

/**
 * Feature of the UI that can be switched on for all, some (whitelisted) or no users.
 */
@Data
@Accessors(chain = true)
public class Feature {
    /** Feature name. */
    private String name;

    /** Feature status. */
    private FeatureStatus status;

    /** Condition for the feature (e.g. cluster editions). */
    private FeatureCondition condition;

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(Feature.class, this);
    }
}
