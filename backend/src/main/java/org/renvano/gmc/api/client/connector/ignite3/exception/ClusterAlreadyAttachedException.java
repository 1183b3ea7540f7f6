package org.renvano.gmc.api.client.connector.ignite3.exception;

/**
 * Cluster is already attached exception.
 */
public class ClusterAlreadyAttachedException extends RuntimeException {
}
