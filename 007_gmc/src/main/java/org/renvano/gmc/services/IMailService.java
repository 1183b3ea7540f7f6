package org.renvano.gmc.services;

import org.renvano.gmc.notification.Notification;

/**
 * Abstraction for mail service
 */
public interface IMailService {
	/**
	 * Sends notification
	 *
	 * @param notification notification to send
	 * @throws Exception if sending fails
	 */
	void send(Notification notification) throws Exception;
}
