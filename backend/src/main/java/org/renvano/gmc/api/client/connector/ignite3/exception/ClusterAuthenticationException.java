package org.renvano.gmc.api.client.connector.ignite3.exception;

/**
 * Cluster authentication exception.
 */
public class ClusterAuthenticationException extends RuntimeException {
}
