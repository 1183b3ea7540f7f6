package org.renvano.gmc.connector.config;

/**
 * Connector configuration interface
 */
public interface ConnectorProperties {

    /**
     * Get specific URL to access current environment (cluster/grid).
     * For standalone node, this value can be passed as parameter to connector application,
     * for embedded mode can be available only after connector initialization.
     *
     * @return Cluster/Grid specific URL.
     */
    String getCcUrl();

    /**
     * Get grid/cluster name
     *
     * @return Grid/Cluster name
     */
    String getName();

    /**
     * Get grid/cluster user name
     *
     * @return Grid/Cluster user name
     */
    String getUsername();

    /**
     * Get grid/cluster user password
     *
     * @return Grid/Cluster user password
     */
    String getPassword();

    /**
     * Get grid/cluster security token
     *
     * @return Grid/Cluster security token
     */
    String getToken();
}
