package org.renvano.gmc.event;

/**
 * Alert triggered events
 */
public enum AlertEventType implements EventType {
	ALERT_EVENT_TRIGGERED
}
