/*
 * Four alert configuration event kinds, each usable as an EventType.
 */
package org.renvano.gmc.event;

/**
 * Alert configuration related events
 */
public enum AlertConfigurationEventType implements EventType {
	ALERT_CREATED,
	ALERT_CONFIGURATION_UPDATED,
	ALERT_STATISTICS_UPDATED,
	ALERT_DELETED
}
