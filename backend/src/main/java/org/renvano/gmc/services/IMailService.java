package org.renvano.gmc.services;

import org.renvano.gmc.notification.Notification;

/**
 * Mail Service.
 */
public interface IMailService {
    /**
     * Send notification.
     * @param ntf notification.
     * @throws Exception on error.
     */
    void send(Notification ntf) throws Exception;

    /**
     * Test request
     * @throws Exception on error
     */
    void testConnection() throws Exception;
}
