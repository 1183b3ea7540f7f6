package org.renvano.gmc.services;

import org.renvano.gmc.notification.Notification;

/**
 * Disability pattern implementation for {@code ISmsService}. Used when no SMS provider is configured.
 */
public class NoopSmsService implements ISmsService {
    /** Do nothing. */
    @Override public void send(Notification notification) {
        //PASS
    }

    /** Do nothing. */
    @Override public void testConnection() {
        // PASS
    }
}
