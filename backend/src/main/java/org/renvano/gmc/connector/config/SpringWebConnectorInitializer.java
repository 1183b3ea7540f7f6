/*
 * Reports the port of the running Spring Boot web server to the embedded connector. The bean is
 * registered only when an EmbeddedConnectorService bean exists and no other initializer bean is
 * defined, so a custom initializer takes precedence.
 */
package org.renvano.gmc.connector.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Connector initializer for Spring Boot web applications.
 */
@Component
@ConditionalOnBean(EmbeddedConnectorService.class)
@ConditionalOnMissingBean(
    value = EmbeddedConnectorService.Initializer.class,
    ignored = SpringWebConnectorInitializer.class)
public class SpringWebConnectorInitializer implements EmbeddedConnectorService.Initializer {
    private final WebServerApplicationContext ctx;

    /**
     * @param ctx Applications context.
     */
    public SpringWebConnectorInitializer(WebServerApplicationContext ctx) {
        this.ctx = ctx;
    }

    /** {@inheritDoc} */
    @Override public int port() {
        // The port is read from the server on each call rather than stored at construction.
        return ctx.getWebServer().getPort();
    }
}
