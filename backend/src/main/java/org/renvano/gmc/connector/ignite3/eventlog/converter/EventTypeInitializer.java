/*
 * Runs once, after Spring has set this bean's properties, and calls the static initializers of
 * both event type classes, IgniteEventType first and then RenvaNoEventType, so both run during
 * application context startup.
 */
package org.renvano.gmc.connector.ignite3.eventlog.converter;

import org.apache.ignite3.internal.eventlog.api.IgniteEventType;
import org.renvano.internal.eventlog.api.RenvaNoEventType;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * Component to initialize event types.
 *
 * @see IgniteEventType#initialize()
 * @see RenvaNoEventType#initialize()
 */
@Component
public class EventTypeInitializer implements InitializingBean {
    /**
     * Initializes events types.
     */
    @Override public void afterPropertiesSet() {
        IgniteEventType.initialize();
        RenvaNoEventType.initialize();
    }
}
