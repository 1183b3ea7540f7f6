package org.renvano.gmc.services;

import org.renvano.gmc.notification.Notification;

/**
 * SMS Service.
 */
public interface ISmsService {
    /**
     * Send notification as SMS to its recipients (phone numbers).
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
