package org.renvano.gmc.event;

/**
 * Notification configuration related events
 */
public enum NotificationConfigurationEventType implements EventType {
	NOTIFICATION_CREATE,
	NOTIFICATION_UPDATE,
	NOTIFICATION_DELETE
}
