/*
 * Opens the embedded Jetty connector on the single port given by the connector.embedded.port
 * property, and fails startup if that port cannot be used. When this bean exists, the free-port
 * scanning initializer is not created. Its factory's customizer uses addConnector, which first
 * checks the port with isPortAvailable. Both static helpers are package-visible because the
 * scanning initializer calls addConnector for each port it tries.
 */
package org.renvano.gmc.web;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.renvano.gmc.connector.config.EmbeddedConnectorService;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.embedded.jetty.JettyServerCustomizer;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/** Initializes connector on a fixed port. */
@Component
@ConditionalOnBean(EmbeddedConnectorService.class)
@ConditionalOnProperty(name = "connector.embedded.port")
@Slf4j
@Getter
public class FixedPortConnectorInitializer implements EmbeddedConnectorService.Initializer {
    /** Property that provides environment with desired embedded connector port.  */
    public static final String PORT_PROPERTY_NAME = "connector.embedded.port";

    private final int port;

    /**
     * Spring resolves the property and converts it to int; a value that cannot be converted makes
     * bean creation fail.
     */
    public FixedPortConnectorInitializer(@Value("${" + PORT_PROPERTY_NAME + "}") int port) {
        this.port = port;
    }

    @Bean
    public JettyServletWebServerFactory jettyCustomizer() {
        JettyServletWebServerFactory jetty = new JettyServletWebServerFactory();
        jetty.addServerCustomizers(new FixedPortConnectorAdapter());

        jetty.addServerCustomizers(new GzipServerCustomizer());

        return jetty;
    }

    public int port() {
        return port;
    }

    /**
     * Returns false without changing the server when the port check fails. Returns true only after
     * the connector has been started and attached. Exceptions from starting it reach the caller.
     */
    static boolean addConnector(Server server, int port) throws Exception {
        if (!isPortAvailable(port))
            return false;

        ServerConnector connector = new ServerConnector(server);
        connector.setPort(port);
        connector.start();

        log.info("Added socket connector for embedded Connector on port {}", port);

        server.addConnector(connector);

        return true;
    }

    /**
     * Checks the port by briefly binding a server socket on localhost with a backlog of 1;
     * try-with-resources closes it at once. Any exception, whether from name lookup or the bind,
     * counts as unavailable.
     */
    static boolean isPortAvailable(int port) {
        try (ServerSocket ignored = ServerSocketFactory.getDefault()
            .createServerSocket(port, 1, InetAddress.getByName("localhost"))) {
            return true;
        }
        catch (Exception ignored) {
            return false;
        }
    }

    private class FixedPortConnectorAdapter implements JettyServerCustomizer {
        /**
         * Only a successful addConnector returns. A busy port or an exception is logged and then
         * falls through to the throw, so the server is never built without this port.
         */
        @Override public void customize(Server server) {
            try {
                if (addConnector(server, port))
                    return;

                log.error("Unable to start jetty server on port {}. Check that port is not busy" +
                    " or update it via configuration property '{}' connector.", port, PORT_PROPERTY_NAME);
            }
            catch (Exception e) {
                log.error("Unexpected error occurred while starting Jetty connector on port {}",
                    port, e);
            }

            throw new IllegalStateException("Failed to start Jetty connector on port " + port);
        }
    }
}
