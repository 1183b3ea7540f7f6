package org.renvano.gmc.dto.team;

/**
 * Authority represents role in team.
 */
public enum Authority {
    /** Owner role. */
    OWNER,

    /** User role. */
    USER
}
