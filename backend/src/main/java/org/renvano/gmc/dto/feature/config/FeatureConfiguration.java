/*
 * Immutable value holding four feature flags for one cluster id, plus setBy and setAt values;
 * Lombok supplies getters, equality, a constructor and a builder, and @NonFinal keeps the class
 * open to subclassing.
 */
package org.renvano.gmc.dto.feature.config;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.apache.ignite.internal.util.typedef.internal.S;

@Value
@NonFinal
@Builder
@AllArgsConstructor
public class FeatureConfiguration {
        UUID clusterId;
        boolean metricsEnabled;
        boolean tracingEnabled;
        boolean computeEnabled;
        boolean runningQueriesEnabled;
        UUID setBy;
        long setAt;

        @Override public String toString() {
            return S.toString(FeatureConfiguration.class, this);
        }
    }
