package org.renvano.gmc.connector.ignite3.config;

import java.net.InetAddress;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.stereotype.Component;

/**
 * Dummy service that must be used to pass actual connector properties.
 * This implementation must be used only in embedded scenario, when connector is started as a part of another application.
 */
@Component
@ConditionalOnMissingBean(value = ConnectorProperties.class, ignored = EmbeddedConnectorService.class)
public class EmbeddedConnectorService implements ConnectorProperties {
    /** Host address of embedded connector. */
    public static final String LOOPBACK_ADDRESS = InetAddress.getLoopbackAddress().getHostAddress();
    /** Auth token for the embedded connector. */
    public static final String EMBEDDED_CONNECTOR_TOKEN = UUID.randomUUID().toString();

    /** Connector Initializer. */
    private final Initializer initializer;

    /** Constructor. */
    public EmbeddedConnectorService(Initializer initializer) {
        this.initializer = initializer;
    }

    /** {@inheritDoc} */
    @Override public String getCcUrl() {
        return "http://" + LOOPBACK_ADDRESS + ":" + initializer.port();
    }

    /** {@inheritDoc} */
    @Override public String getName() {
        return "Embedded Connector";
    }

    /** {@inheritDoc} */
    @Override public String getUsername() {
        return null;
    }

    /** {@inheritDoc} */
    @Override public String getPassword() {
        return null;
    }

    /** {@inheritDoc} */
    @Override public String getToken() {
        return EMBEDDED_CONNECTOR_TOKEN;
    }

    /**
     * Pojo which obtains connector HTTP port.
     */
    public interface Initializer {
        /**
         * Gets connector port.
         *
         * @return Port of the connector.
         */
        int port();
    }
}
