/*
 * Base for feature requests: holds a feature name, with setters that return the object for
 * chaining.
 */
package org.renvano.gmc.dto.feature.config;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
abstract class AbstractFeatureRequest {
    private String feature;

    abstract public String getType();
}
