package org.renvano.gmc.connector.config;

/**
 * All features which can be supported by connector
 */
public enum ConnectorFeatures {
    DATA_CENTER_REPLICATION_3X,
    GG9_LICENSE_REST,
    GG9_EVENTS,
    GG9_TRANSACTION_KILL,
    GG9_COMPUTE_TASK_KILL_CHANGE_PRIORITY
}
