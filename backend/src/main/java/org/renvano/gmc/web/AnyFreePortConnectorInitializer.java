/*
 * Spring component that takes the first free port from 3100 up to 65535 for the embedded Jetty
 * connector, and records which port it got. It is active only when an EmbeddedConnectorService
 * bean exists, connector.enabled is missing or true, and no FixedPortConnectorInitializer bean
 * exists. Its factory's customizer tries each port in turn through the shared addConnector helper,
 * then stores the winning port for port() to return.
 */
package org.renvano.gmc.web;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.eclipse.jetty.server.Server;
import org.renvano.gmc.connector.config.EmbeddedConnectorService;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.embedded.jetty.JettyServerCustomizer;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/** Initializes connector on first free port from range 3100 - 65535. */
@Component
@ConditionalOnBean(EmbeddedConnectorService.class)
@ConditionalOnProperty(prefix = "connector", name = "enabled", matchIfMissing = true)
@ConditionalOnMissingBean(FixedPortConnectorInitializer.class)
@Getter
@NoArgsConstructor
@Slf4j
public class AnyFreePortConnectorInitializer implements EmbeddedConnectorService.Initializer {
    /** Default port. */
    public static final int DEFAULT_PORT = 3100;

    /**
     * Null until the customizer binds a port; volatile so other threads that later call port() see
     * the value the customizer wrote.
     */
    private volatile Integer port;

    @Bean
    public JettyServletWebServerFactory jettyCustomizer() {
        JettyServletWebServerFactory jetty = new JettyServletWebServerFactory();
        jetty.addServerCustomizers(new EmbeddedConnectorAdapter());

        jetty.addServerCustomizers(new GzipServerCustomizer());

        return jetty;
    }

    /**
     * Calling this before customization has set the field unboxes null and throws
     * NullPointerException.
     */
    public int port() {
        return port;
    }

    private class EmbeddedConnectorAdapter implements JettyServerCustomizer {

        @Override public void customize(Server server) {
            // Ports are tried in ascending order; for example, if 3100 and 3101 are busy, the
            // connector opens on 3102.
            for (int port = DEFAULT_PORT; port <= 65535; port += 1) {
                try {
                    // A false result means the probe found the port busy, while an exception from
                    // starting the connector is caught below; both move on to the next port.
                    if (FixedPortConnectorInitializer.addConnector(server, port)) {
                        AnyFreePortConnectorInitializer.this.port = port;

                        return;
                    }

                    log.debug("Failed to start Jetty connector on port " +
                            "{}. Port is busy. Trying next port.", port);

                } catch (Exception ex) {
                    log.warn("Failed to start Jetty connector on port " +
                            "{}. Trying next port.", port, ex);
                }
            }

            // Reached only after every port through 65535 has failed, which aborts creation of the
            // web server.
            throw new IllegalStateException("Failed to start Jetty connector on any port");
        }
    }
}
