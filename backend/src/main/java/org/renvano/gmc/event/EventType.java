package org.renvano.gmc.event;

/**
 * Entity for all kinds of event types
 */
public interface EventType {
}
