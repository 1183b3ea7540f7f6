package org.renvano.gmc.notification;

/**
 * Describes message codes of a notification.
 */
public interface INotificationDescriptor {

	/** @return message code of the subject */
	String subjectCode();

	/** @return message code of the body */
	String messageCode();
}
