package org.renvano.gmc.services;

import org.renvano.gmc.notification.Notification;

/**
 * Webhook Service.
 */
public interface IWebhookService {
    /**
     * Send notification.
     * @param ntf notification.
     * @throws Exception on error.
     */
    void send(Notification ntf) throws Exception;
}
