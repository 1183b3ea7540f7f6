package org.renvano.gmc.event;

/**
 * Team/team members management related events
 */
public enum TeamEventType implements EventType {
	TEAM_CLUSTERS_UPDATED
}
