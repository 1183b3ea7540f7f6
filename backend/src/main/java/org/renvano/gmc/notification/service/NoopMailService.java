package org.renvano.gmc.notification.service;

import org.renvano.gmc.notification.Notification;
import org.renvano.gmc.services.IMailService;

/**
 * Disability pattern implementation for {@code IMailService}. Used, when mail notifications are disabled or no
 * {@code IMailService}-compliant bean was detected, and empty notifications disabler is required.
 */
public class NoopMailService implements IMailService {
    //~ Methods ----------------------------------------------------------------
    /** Do nothing. */
    @Override public void send(Notification notification) {
        //PASS
    }

    /** Do nothing. */
    @Override public void testConnection() {
        // PASS
    }
}
