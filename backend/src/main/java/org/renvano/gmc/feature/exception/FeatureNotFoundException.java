/*
 * Thrown when a feature name is not configured; its response status makes a Spring MVC handler
 * answer 404.
 */
package org.renvano.gmc.feature.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class FeatureNotFoundException extends RuntimeException {
    public FeatureNotFoundException(String feature) {
        super(String.format("Feature %s not found", feature));
    }
}
