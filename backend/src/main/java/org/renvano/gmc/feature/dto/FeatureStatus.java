/*
 * Feature rollout states: INACTIVE hides a feature, ACTIVE_PARTIALLY limits it to whitelisted
 * users.
 */
package org.renvano.gmc.feature.dto;

public enum FeatureStatus {
    ACTIVE_ALL,
    ACTIVE_PARTIALLY,
    INACTIVE
}
