package org.renvano.gmc.event;

/**
 * Team events.
 */
public enum TeamEventType implements EventType {
    /** Team clusters changed */
    TEAM_CLUSTERS_CHANGED,
    /** Removed member from team */
    REMOVED_MEMBER_FROM_TEAM,
    /** Attached cluster to team */
    ATTACHED_CLUSTER_TO_TEAM,
    /** Removed cluster from team */
    REMOVED_CLUSTER_FROM_TEAM,
    /** Added member to team */
    ADDED_MEMBER_TO_TEAM
}
