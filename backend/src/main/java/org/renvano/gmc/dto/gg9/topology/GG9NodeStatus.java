/*
 * Node states, stored in snapshots as name() strings, not as enum values.
 */
package org.renvano.gmc.dto.gg9.topology;

public enum GG9NodeStatus {
    RUNNING,
    VALIDATING;
}
