package org.renvano.gmc.connector.ignite3.config;

/**
 * Common interface for connector properties.
 */
public interface ConnectorProperties {
    /** @return URL to Control Center. */
    String getCcUrl();

    /** @return Name that is associated with this cluster on Control Center. */
    String getName();

    /** @return Username. */
    String getUsername();

    /** @return Password. */
    String getPassword();

    /** @return Token. */
    String getToken();
}
