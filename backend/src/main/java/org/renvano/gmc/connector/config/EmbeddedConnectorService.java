package org.renvano.gmc.connector.config;

import java.net.InetAddress;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.stereotype.Component;

/**
 * Embedded connector configurator
 */
@Component
@ConditionalOnMissingBean(value = ConnectorProperties.class, ignored = EmbeddedConnectorService.class)
public class EmbeddedConnectorService implements ConnectorProperties {

    /**
     * Loopback address.
     */
    public final static String LOOPBACK_ADDRESS = InetAddress.getLoopbackAddress().getHostAddress();

    /**
     * Embedded connector authentication token.
     */
    public final static String EMBEDDED_CONNECTOR_TOKEN = UUID.randomUUID().toString();

    /**
     * Embedded connector available after connector initialization.
     */
    public interface Initializer {

        /**
         * Get embedded connector URL port.
         *
         * @return Embedded connector port.
         */
        int port();
    }

    private final Initializer initializer;

    /**
     * Embedded connector properties for cluster/grid registration.
     *
     * @param initializer Connector initializer.
     */
    public EmbeddedConnectorService(final Initializer initializer) {
        this.initializer = initializer;
    }

    /** {@inheritDoc} */
    @Override
    public String getCcUrl() {
        return "http://" + LOOPBACK_ADDRESS + ":" + initializer.port();
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return "Embedded Connector";
    }

    /** {@inheritDoc} */
    @Override
    public String getUsername() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public String getPassword() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public String getToken() {
        return EMBEDDED_CONNECTOR_TOKEN;
    }
}
