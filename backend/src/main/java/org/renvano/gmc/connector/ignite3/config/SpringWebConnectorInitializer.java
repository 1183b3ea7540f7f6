package org.renvano.gmc.connector.ignite3.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Default spring web based implementation of server initializer to support plain Spring-boot applications.
 * For embedded components (like Tomcat or Jetty) the developers should provide implementation of {@link Initializer} to
 * obtain a port value.
 */
@Component
@ConditionalOnBean(EmbeddedConnectorService.class)
@ConditionalOnMissingBean(
        value = EmbeddedConnectorService.Initializer.class,
        ignored = SpringWebConnectorInitializer.class)
public class SpringWebConnectorInitializer implements EmbeddedConnectorService.Initializer {
    private final WebServerApplicationContext ctx;

    /**
     * @param ctx Web Server application context.
     */
    public SpringWebConnectorInitializer(WebServerApplicationContext ctx) {
        this.ctx = ctx;
    }

    /** {@inheritDoc} */
    @Override
    public int port() {
        return ctx.getWebServer().getPort();
    }
}
