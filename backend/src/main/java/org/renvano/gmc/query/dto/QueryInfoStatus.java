/*
 * The states a tracked query can be in, UNKNOWN included.
 */
package org.renvano.gmc.query.dto;

public enum QueryInfoStatus {
    RUNNING,
    FINISHED,
    FAILED,
    CANCELED,
    UNKNOWN;
}
