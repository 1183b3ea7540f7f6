package org.renvano.gmc.dto.health.report;

/**
 * The condition assessment of the entity's health.
 */
public enum HealthCondition {
    /** */
    GOOD,

    /** */
    WARNING,

    /** */
    BAD,

    /** */
    UNKNOWN;
}
