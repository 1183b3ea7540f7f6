package org.renvano.gmc.event;

import lombok.RequiredArgsConstructor;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Publishes application events to the listeners of the Spring context.
 */
@Component
@RequiredArgsConstructor
public class SpringEventPublisher implements EventPublisher {
	/** Spring event publisher. */
	private final ApplicationEventPublisher publisher;

	/** {@inheritDoc} */
	@Override public void publish(ApplicationEvent evt) {
		publisher.publishEvent(evt);
	}
}
