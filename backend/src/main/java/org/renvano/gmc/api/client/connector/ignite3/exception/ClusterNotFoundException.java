package org.renvano.gmc.api.client.connector.ignite3.exception;

/**
 * Cluster not found exception.
 */
public class ClusterNotFoundException extends RuntimeException {
}
