/*
 * Holds the set of cluster editions a feature condition lists, and prints its fields through
 * Ignite's reflective string helper.
 */
package org.renvano.gmc.feature.dto;

import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;
import org.apache.ignite.internal.util.typedef.internal.S;

@Data
@Accessors(chain = true)
public class FeatureCondition {
    private Set<String> clusterEditions;

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(FeatureCondition.class, this);
    }
}
