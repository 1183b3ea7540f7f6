package org.renvano.gmc.event;

import org.springframework.context.ApplicationEvent;

/**
 * Publishes application events.
 */
public interface EventPublisher {

	/**
	 * @param evt customizable event to publish to all subscribers
	 */
	public void publish(ApplicationEvent evt);
}
