package org.renvano.gmc.dto.alert;

import java.util.EnumSet;
import java.util.Set;

/**
 * State of an alert trigger for one metric value.
 */
public enum TriggerState {
    /** No value seen yet. */
    NO_DATA,

    /** Condition met, grace period not over yet. */
    PENDING,

    /** Condition met. */
    ALERTING,

    /** Condition not met. */
    GOOD;

    /** States in which the trigger has not decided yet. */
    public static final Set<TriggerState> UNDEFINED_STATE = EnumSet.of(NO_DATA, PENDING);
}
