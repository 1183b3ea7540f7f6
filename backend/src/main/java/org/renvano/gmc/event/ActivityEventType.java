/*
 * Two activity event kinds, usable anywhere an EventType is accepted.
 */
package org.renvano.gmc.event;

/**
 * Entities' activity tracking
 */
public enum ActivityEventType implements EventType {
	AUTHENTICATION_SUCCESS,
	ACCOUNT_CLUSTERS_CHANGED
}
