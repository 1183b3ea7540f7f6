/*
 * Mutable holder for a single enabled flag; its setter returns the object, so calls can be
 * chained.
 */
package org.renvano.gmc.dto.feature.config;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;

@Data
@Accessors(chain = true)
public class FeatureConfigurationProperties {
    private boolean enabled;

    @Override public String toString() {
        return S.toString(FeatureConfigurationProperties.class, this);
    }
}
