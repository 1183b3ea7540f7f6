package org.renvano.gmc.api.client.connector.ignite3.exception;

/**
 * License exception.
 */
public class ClusterLicenseException extends RuntimeException {
}
