package org.renvano.gmc.services;

import org.renvano.gmc.notification.Notification;
import org.springframework.stereotype.Service;

/**
 * Mail service that sends nothing.
 */
@Service
public class NoopMailService implements IMailService {
    /** {@inheritDoc} */
    @Override public void send(Notification notification) {
        // No-op.
    }
}
