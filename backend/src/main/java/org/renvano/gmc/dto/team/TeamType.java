package org.renvano.gmc.dto.team;

/**
 * Team types.
 */
public enum TeamType {
    /** Global team. */
    GLOBAL,

    /** Each account has it's own team, that has the same name as account. This team could not be edited by means of UI or API */
    PERSONAL,

    /** Custom teams, created by accounts. MUST have unique names. */
    REGULAR,

    /** Teams for clusters. Team name equals to clusterId */
    CLUSTER
}
