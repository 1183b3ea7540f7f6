/*
 * Lists the four feature switches, each paired with the lowercase, hyphenated text key that
 * getValue returns.
 */
package org.renvano.gmc.dto.feature.config;

public enum FeatureNames {
    TRACING("tracing"),
    METRICS("metrics"),
    COMPUTE("compute"),
    RUNNING_QUERIES("running-queries");

    private final String val;

    FeatureNames(String val) {
        this.val = val;
    }

    public String getValue() {
        return val;
    }
}
